/*
 * Offers one release option, whether to use RT functionality on the FEC, and shows it only when
 * the selected files' projects have FECs. The constructor collects those FECs up front.
 * createControl then either adds the checkbox or changes the description. getRTUsage gives the
 * wizard the checkbox state.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.control.resource.DeployUnitProjectLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ReleaseOptionPage extends WizardPage implements Listener, SelectionListener {

    private Button      useRT;
    /**
     * Holds the FECs of every file's project in file order, with duplicates kept.
     */
    private List<File>  fecs = new ArrayList<File>();


    public ReleaseOptionPage(List<IFile> fesaFiles) {
        super("Release options");
        setTitle("Release options");
        setDescription("Release options");
        for (IFile fesaFile : fesaFiles) {
            IProject project = fesaFile.getProject();
            fecs.addAll(DeployUnitProjectLocator.getFECs(project.getLocation().toFile()));
        }
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        setControl(container);

        // With no FECs the checkbox is never created, so useRT stays null.
        if(!fecs.isEmpty()) {
            GridLayout layout = new GridLayout(1, false);
            container.setLayout(layout);

            useRT = new Button(container, SWT.CHECK);
            useRT.setText("Use RT functionality on FEC");
            GridData dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, true);
            useRT.setLayoutData(dataLayout);

            useRT.addListener(SWT.Selection, this);
        } else {
            setDescription("No release options for FESA classes.");
        }
        // Set in both branches, so this page never blocks Finish.
        setPageComplete(true);
    }

    public boolean getRTUsage() {
      // useRT is null before createControl runs or when no FECs were found, and both cases report
      // false.
      if (useRT != null)
          return useRT.getSelection();
      else
          return false;
    }

    @Override
    public void handleEvent(Event event) {
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent event) {
        // Any selection keeps the page complete. The checkbox value itself is read later through
        // getRTUsage.
        setPageComplete(true);
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        widgetDefaultSelected(event);
    }
}
