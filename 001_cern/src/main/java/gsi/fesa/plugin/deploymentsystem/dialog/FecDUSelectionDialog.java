/*
 * Shows a dialog for choosing the FECs that one deploy unit should be deployed to, plus two copy
 * options. While the dialog is built, every instance file found under each FEC directory is
 * validated, and the table lists one row per FEC with a true/false validity column; invalid rows
 * are grayed. The select-all box, the table selection and the remembered selection in
 * FECselectionIndices are kept in step by the listener methods, and the permissions option is
 * enabled only while the update option is checked. okPressed copies the chosen FEC names and both
 * options into fields, which the getters return once the dialog has closed.
 */
package gsi.fesa.plugin.deploymentsystem.dialog;

import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FecDUSelectionDialog extends Dialog implements Listener, SelectionListener{
	private static final Logger LOGGER = LoggerFactory.getLogger(FecDUSelectionDialog.class);
	
	private Button allFECs;
	private Button updateBinaries;
	private Button preservePermissions;
	private Table fecTable;
	/**
	 * Each entry is a FEC directory, and its file name becomes the row label.
	 */
	private List<File> FECs = null;
	/**
	 * Null until OK is pressed; it stays null if the dialog is cancelled.
	 */
	private List<String> selectedFECs = null;
	private boolean updateBinaryAndConfigFiles = false;
	private boolean preserveFilePermissions = false;
	private String deployUnit;
	/**
	 * Holds the last non-empty table selection, so a manual choice can be reapplied after the
	 * select-all box is toggled.
	 */
	private int[] FECselectionIndices;
	
	/**
	 * FECs must not be null, because createDialogArea iterates over it.
	 */
	public FecDUSelectionDialog(Shell parentShell, List<File> FECs, String deployUnit) {
		super(parentShell);
		
		this.FECs = FECs;
		this.deployUnit = deployUnit;
	}
	

    @Override
    protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);
            GridLayout layout = new GridLayout(1, false);
            container.setLayout(layout);
            
            Group fecs = new Group(container, SWT.SHADOW_ETCHED_IN );
			fecs.setText("Select FECs");
			GridLayout fl = new GridLayout();
            fl.marginHeight = 10;
            fl.marginWidth = 20;
			fecs.setLayout(fl);
			fecs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            
            allFECs = new Button(fecs, SWT.CHECK);
            allFECs.setText(Messages.get(Message.SELECT_ALL_FECS));
            allFECs.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            
            // validity of the instance files per FEC
            Map<String, Boolean> checkedInstances = new HashMap<String, Boolean>();
            for(int i = 0; i < FECs.size(); i++){
            	try {
            		File fec = FECs.get(i);
            		String fecName = fec.getName();
            		List<File> instances = PluginUtils.findInstanceFiles(fec);
            		
            		for(File inst : instances) {        			
	        			FesaDocument fesaDocument = new FesaDocument(inst);		
	        			if(DSUtilities.validate(fesaDocument)){
	        				checkedInstances.putIfAbsent(fecName, true);
	        			}
	        			else{
	        				checkedInstances.put(fecName, false);
	        			}    
        			}	        			
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
				}
            }
            
            fecTable = new Table(fecs, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
            fecTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            
            TableColumn tc1 = new TableColumn(fecTable, SWT.CENTER);
            TableColumn tc2 = new TableColumn(fecTable, SWT.CENTER);
            tc1.setText("FEC");
            tc2.setText("Validity");

            tc1.setWidth(70);
            tc2.setWidth(70);

            fecTable.setHeaderVisible(true);
            fecTable.setLinesVisible(true);
            
            fecTable.addSelectionListener(this);
                        
            // HashMap iteration has no fixed order, so row order need not follow the FECs list.
            // getFECSelection relies on column 0 holding the name and column 1 holding "true" or
            // "false".
            for(Map.Entry<String, Boolean> entry : checkedInstances.entrySet()) {
            	TableItem item = new TableItem(fecTable, SWT.NONE);
	            item.setText(new String[] {entry.getKey(), String.valueOf(entry.getValue())});
	            if(!entry.getValue()) item.setGrayed(true);
            }                      
            
            Group options = new Group(container, SWT.SHADOW_ETCHED_IN );
			options.setText("Options");
			GridLayout flo = new GridLayout();
			flo.marginHeight = 10;
            flo.marginWidth = 20;
			options.setLayout(flo);
			options.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            
            updateBinaries = new Button(options, SWT.CHECK);
            updateBinaries.setText("Update binary and configuration files");
            updateBinaries.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            updateBinaries.addListener(SWT.Selection, this);
            
            preservePermissions = new Button(options, SWT.CHECK);
            preservePermissions.setText("Preserve file permissions and time stamps");
            preservePermissions.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
            // Starts checked but disabled, because updateBinaries starts unchecked; handleEvent
            // enables it once that box is ticked.
            preservePermissions.setSelection(true);
            preservePermissions.setEnabled(updateBinaries.getSelection());
            
            // Both checkboxes share handleEvent, which does not look at the event source and
            // refreshes everything on every click.
            allFECs.addListener(SWT.Selection, this);           
            
            return container;
    }

    @Override
    protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Deployment of " + deployUnit);
    }

    @Override
    protected Point getInitialSize() {
            return new Point(350, 400);
    }
    
    /**
     * With select-all checked, every valid row is returned; otherwise only the selected rows whose
     * validity reads "true" are returned. For example, rows fecA true and fecB false, both
     * selected, give [fecA]. An invalid single selection gives an empty list.
     */
    private List<String> getFECSelection(){
        List<String> selectedFECs = new ArrayList<String>();
		
		if(allFECs.getSelection()) {
			int l = fecTable.getItemCount();	// number of items of the SWT table
			
			if(l > 0) {				
				// c is the name column and c+1 the validity column.
				int c = 0;
				for(int r = 0; r < l; r++) {
					TableItem v = fecTable.getItem(r); // read out of SWT table line by line
					if(v.getText(c+1).equals("true")) selectedFECs.add(v.getText(c));
				}					
			}
			return selectedFECs;
		}else if(fecTable.getSelectionCount() == 1){		
			TableItem v = fecTable.getItem(fecTable.getSelectionIndex());
			if(v.getText(1).equals("true")) selectedFECs.add(v.getText(0));
			return selectedFECs;
		}
		else if(fecTable.getSelectionCount() > 1){
			int[] selectedItems = fecTable.getSelectionIndices();
			if(selectedItems != null && selectedItems.length > 0) {
				int c = 0;
				for(int r = 0; r < selectedItems.length; r++) { // read out of SWT table line by line
					int ir = selectedItems[r];
					
					TableItem v = fecTable.getItem(ir); 
					if(v.getText(c+1).equals("true")) selectedFECs.add(v.getText(c));
				}					
			}
			
			return selectedFECs;		
		}
		else{
			// With select-all off and nothing selected, the result is a one-element immutable list
			// holding an empty string, not an empty list.
			return Collections.singletonList(""); 
		}
    }

	/**
	 * Reapplies the remembered indices so the table selection matches FECselectionIndices.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
		if(FECselectionIndices != null && FECselectionIndices.length > 0) fecTable.select(FECselectionIndices);
	}

	public void widgetSelected(SelectionEvent event) {
		// Only a non-empty selection is remembered, so an event that leaves nothing selected keeps
		// the earlier choice.
		if(fecTable.getSelectionCount() > 0) FECselectionIndices = fecTable.getSelectionIndices();
		widgetDefaultSelected(event);
	}

	/**
	 * Selecting all first marks every row before the table is disabled. When select-all is
	 * unchecked, the rows are deselected and then the remembered manual selection is restored
	 * below.
	 */
	public void handleEvent(Event event) {	
		if(allFECs.getSelection()) fecTable.selectAll();
		else fecTable.deselectAll(); // has to be here although the following if block

		fecTable.setEnabled(!allFECs.getSelection());
		if(FECselectionIndices != null && FECselectionIndices.length > 0) fecTable.select(FECselectionIndices);
		preservePermissions.setEnabled(updateBinaries.getSelection());
	}
	
	/**
	 * The selection and option values are captured here because close disposes the widgets, after
	 * which the getters would have nothing to read.
	 */
	protected void okPressed() {
		// get the final list of selected FECs from the dialog
		selectedFECs = getFECSelection();
		updateBinaryAndConfigFiles = updateBinaries.getSelection();
		preserveFilePermissions = preservePermissions.getSelection();
		super.close();
	}
	
	public List<String> getSelectedFECs() {
		return selectedFECs;
	}
	
	public boolean isUpdateBinaryAndConfigFiles() {
		return updateBinaryAndConfigFiles;
	}
	
	public boolean isPreserveFilePermissions() {
		return preserveFilePermissions;
	}
	
    protected boolean isResizable() {
            return true;
    }
}
