/*
 * Builds a dialog for choosing one FEC's operating-system image, FESA version, timing library
 * version, PRO or DEV environment and user-comfort flag, with each control preselected from the
 * FEC configuration passed in. createDialogArea fills each combo from the lists
 * FECConfigurationXMLAPI returns, marks the entry that matches the current configuration, and
 * keeps the widgets in fields. When OK is pressed, getSelectedConfiguration reads those widgets
 * back into a FECconfigResult before the dialog closes. The caller fetches that result with
 * getFecConfigResult afterwards.
 */
package gsi.fesa.plugin.deploymentsystem.dialog;

import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * The widget fields below are null until createDialogArea has run, so getSelectedConfiguration may
 * only be called once the dialog area exists.
 */
public class FecConfigurationDialog extends Dialog implements Listener, SelectionListener{
	
	/**
	 * Used for the window title, for the "asl" check that locks the OS combo, and as the name in
	 * the returned result, so it must not be null.
	 */
	private String FECname = null;			// target FEC
	/**
	 * Only read to preselect the controls; choices are returned in a new FECconfigResult and are
	 * not written back into this object.
	 */
	private FEC fecConfiguration;			// configuration of this FEC
	
	// user selection
	private Combo osImageselection;
	private Combo fesaVersionselection;
	private Combo timingVersionSelection;
	private Button proEnvironment;
	private Button devEnvironment;
	private Button userComfort;
	/**
	 * Null until OK is pressed, and it stays null when the dialog is closed any other way, so
	 * callers must check it.
	 */
	private FECconfigResult fecConfigResult;
	private Table duTable;
			
	
	public FecConfigurationDialog(Shell parentShell, String FECname, FEC fecConfiguration) {
		super(parentShell);
		
		this.FECname = FECname;
		this.fecConfiguration = fecConfiguration;		
	}
	
	
    @Override
    protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);
            GridLayout layout = new GridLayout(1, false);
            container.setLayout(layout);
            
            // OS selection
            // -----------------------
            List<OSImage> osImages = FECConfigurationXMLAPI.getOSImages();
            String[] osImageItems = new String[osImages.size()];
            int i = 0;
            int selIndex = -1; // i.e. not selected
            // An image is preselected when the FEC's os string contains the image's script as a
            // substring. If several images match, the last one wins because selIndex is
            // overwritten: matches at positions 1 and 3 select position 3.
            for(OSImage osi : osImages) {
            	osImageItems[i] = osi.getName();
            	
            	String osImage = fecConfiguration.getOs();
            	if(osImage != null && osImage.contains(osi.getScript())) selIndex = i;
            	i++;
            }
            
            Group os = new Group(container, SWT.SHADOW_ETCHED_IN );
			os.setText("Operating System");
			GridLayout fl = new GridLayout();
            fl.marginHeight = 10;
            fl.marginWidth = 20;
			os.setLayout(fl);     
            
            osImageselection = new Combo(os, SWT.READ_ONLY);
            osImageselection.setText("OS Image:");
            osImageselection.setItems(osImageItems);
            osImageselection.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            // Without a match the combo stays unselected, and getSelectedConfiguration then
            // reports an empty image name.
            if(selIndex != -1) osImageselection.select(selIndex);
            osImageselection.pack();  
            os.pack();
            
            // OS/Image can only be one for asl FECs
            if(FECname.contains("asl")) {
            	// For FEC names containing "asl", the first listed image is forced and the combo
            	// is disabled, which overrides any preselection made above.
            	osImageselection.select(0);
            	osImageselection.setEnabled(false);
            }
            
            // FESA version selection
            // ---------------------
            List<FESAversions> fesaVersions = FECConfigurationXMLAPI.getFESAVersions();
            String[] fv = new String[fesaVersions.size()];
            i = 0;
            selIndex = -1; // i.e. not selected           
            for(FESAversions f : fesaVersions) {
            	fv[i] = f.getFESAversion();
            	
            	// FESA versions need an exact string match, unlike the substring tests used for
            	// the OS image and timing version.
            	if(f.getFESAversion().equals(fecConfiguration.getFesaVersion())) selIndex = i;
            	i++;
            } 
            
            Group fversion = new Group(container, SWT.SHADOW_ETCHED_IN );
			fversion.setText("FESA Version");
			fl = new GridLayout();
            fl.marginHeight = 10;
            fl.marginWidth = 20;
			fversion.setLayout(fl);
            
			fesaVersionselection = new Combo(fversion, SWT.READ_ONLY);
            fesaVersionselection.setText("FESA version");
            fesaVersionselection.setItems(fv);
            fesaVersionselection.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            if(selIndex != -1) fesaVersionselection.select(selIndex); 
            fesaVersionselection.pack();
            fversion.pack();
            
            // Timing version selection
            // ---------------------
            List<TimingVersions> timingVersions = FECConfigurationXMLAPI.getTimingVersions();
            String[] timingVersionItems = new String[timingVersions.size()];
            i = 0;
            selIndex = -1; // i.e. not selected
            if(timingVersions != null){
            	for(TimingVersions t : timingVersions) {
                	timingVersionItems[i] = t.getTimingVersion();
                	
                	// As with the OS image, this is a substring test and the last matching version
                	// wins.
                	if(fecConfiguration.getTiming() != null && fecConfiguration.getTiming().contains(t.getTimingVersion())) selIndex = i;
                	i++;
                }
            }
            Group tversion = new Group(container, SWT.SHADOW_ETCHED_IN );
			tversion.setText("Timing Library Version");
			fl = new GridLayout();
            fl.marginHeight = 10;
            fl.marginWidth = 20;
			tversion.setLayout(fl);
            
			timingVersionSelection = new Combo(tversion, SWT.READ_ONLY);
            timingVersionSelection.setText("Timing version");
            timingVersionSelection.setItems(timingVersionItems);
            timingVersionSelection.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            if(selIndex != -1) timingVersionSelection.select(selIndex); 
            timingVersionSelection.pack();
            tversion.pack();
            
            // Environment
            // ---------------------
            Group environment = new Group(container, SWT.SHADOW_ETCHED_IN );
            environment.setText("Environment");
            fl = new GridLayout();
            fl.marginHeight = 10;
            fl.marginWidth = 20;
            environment.setLayout(fl);
            
            proEnvironment = new Button(environment, SWT.RADIO );
            proEnvironment.setText("PRO");
            proEnvironment.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            proEnvironment.setVisible(true);
            proEnvironment.setLocation(10, -1);
            // State is matched by substring, so the stored words "production" and "development",
            // which getSelectedConfiguration writes, preselect PRO and DEV respectively. If
            // neither matches, no radio button starts selected.
            if(fecConfiguration.getState() != null && fecConfiguration.getState().contains("pro")) proEnvironment.setSelection(true); 
            proEnvironment.pack();
            
            devEnvironment = new Button(environment, SWT.RADIO );
            devEnvironment.setText("DEV");
            devEnvironment.setLayoutData(new GridData(SWT.RIGHT, SWT.RIGHT, true, true));
            devEnvironment.setVisible(true);
            proEnvironment.setLocation(100, -1);
            if(fecConfiguration.getState() != null && fecConfiguration.getState().contains("dev")) devEnvironment.setSelection(true); 
            devEnvironment.pack();
            environment.pack();                      
            
            // User Comfort
            // ---------------------
            userComfort = new Button(container, SWT.CHECK );
            userComfort.setText("User Comfort (nice shortcuts)");
            userComfort.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            // Only the exact string "true" checks the box; null or any other text leaves it
            // unchecked.
            if(fecConfiguration.getUserComfort() != null && fecConfiguration.getUserComfort().equals("true")) userComfort.setSelection(true); 
            
            return container;
    }

    @Override
    protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Configure FEC " + FECname);
    }

    @Override
    protected Point getInitialSize() {
            // This is only the starting size; isResizable lets the user enlarge the dialog.
            return new Point(300, 400);
    }

	public void widgetDefaultSelected(SelectionEvent event) {
		
	}

	/**
	 * Forwards to widgetDefaultSelected, which does nothing, so selection events cause no change
	 * here.
	 */
	public void widgetSelected(SelectionEvent event) {
		widgetDefaultSelected(event);
	}

	public void handleEvent(Event event) {	
		// currently no event triggered
	}
	
	/**
	 * Any unselected combo or radio pair yields an empty string rather than null. Each helper
	 * object gets only the chosen name or version, with empty strings in its other fields.
	 */
	private FECconfigResult getSelectedConfiguration() {		
		String osImage = "";
		if(osImageselection.getSelectionIndex() >= 0) osImage = osImageselection.getItem(osImageselection.getSelectionIndex());
		
		String fesaVersion = "";
		if(fesaVersionselection.getSelectionIndex() >= 0) fesaVersion = fesaVersionselection.getItem(fesaVersionselection.getSelectionIndex());
		
		String state = "";
		// If PRO is checked it takes precedence; with neither radio button checked the state is
		// "".
		if(proEnvironment.getSelection()) state = "production";
		else if(devEnvironment.getSelection()) state = "development";
		
		String timingVersion = "";
		if(timingVersionSelection.getSelectionIndex() >= 0) timingVersion = timingVersionSelection.getItem(timingVersionSelection.getSelectionIndex());
		
		boolean userComfortSelection = false;
		if(userComfort.getSelection()) userComfortSelection = true;
		
		OSImage osi = new OSImage(osImage, "", "", "");
		FESAversions fv = new FESAversions(fesaVersion, "", "", "", "", "", "");
		TimingVersions tv = new TimingVersions(timingVersion, "", "", "");
		// The flag is returned as a boolean under the key "userComfort", while the loaded
		// configuration exposed it as a string compared with "true".
		Misc misc = new Misc("userComfort", userComfortSelection, "", "", "");		
		
		return new FECconfigResult(FECname, osi, fv, state, tv, misc);
	}
	
	/**
	 * The widgets must be read before close, because closing disposes the shell and its widgets
	 * can no longer be queried afterwards.
	 */
	protected void okPressed() {
		fecConfigResult = getSelectedConfiguration();
		super.close();
	}
	
	public FECconfigResult getFecConfigResult() {
		return fecConfigResult;
	}
	
    protected boolean isResizable() {
            return true;
    }
}
