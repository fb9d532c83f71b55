/*
 * Collects the FEC names under the projects of the given FESA files and lets the user check which
 * ones to release for. The names are gathered once, in the constructor, into a sorted set, so one
 * name found in several projects gives one row. A "select all" checkbox and the table itself both
 * update the page's completeness. getSelectedFECs turns the checked rows into the list the release
 * iterates over.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class FecSelectionPage extends WizardPage {

    /**
     * A TreeSet keeps the names sorted and without duplicates.
     */
    private final TreeSet<String> fecs = new TreeSet<String>();
    /**
     * Stays null when there is no FEC, which getSelectedFECs checks for.
     */
    private Table fecTable;

    public FecSelectionPage(List<IFile> fesaFiles) {
        super(Messages.get(Message.SELECT_FEC_TITLE));
        setTitle(Messages.get(Message.SELECT_FEC_TITLE));
        setDescription(Messages.get(Message.SELECT_FEC_DESCRIPTION));
        for (IFile fesaFile : fesaFiles) {
            // The FECs are searched in the project folder on disk, not only in the workspace.
            for (File fec : DeployUnitProjectLocator.getFECs(fesaFile.getProject().getLocation().toFile())) {
                fecs.add(fec.getName());
            }
        }
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        setControl(container);
        container.setLayout(new GridLayout(1, false));

        if (!fecs.isEmpty()) {
            final Button allFecs = new Button(container, SWT.CHECK);
            allFecs.setText(Messages.get(Message.SELECT_ALL_FECS));

            fecTable = new Table(container, SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
            fecTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            for (String fec : fecs) {
                new TableItem(fecTable, SWT.NONE).setText(fec);
            }

            allFecs.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    for (TableItem item : fecTable.getItems()) {
                        // Checking or unchecking the box applies to every row at once.
                        item.setChecked(allFecs.getSelection());
                    }
                    // Unchecking "select all" clears every row, so the page becomes incomplete
                    // again.
                    setPageComplete(allFecs.getSelection());
                }
            });
            fecTable.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // With no row checked, getSelectedFECs returns a single null, so the page is
                    // incomplete; with one checked, for example, the first entry is its name and
                    // the page is complete.
                    setPageComplete(getSelectedFECs().get(0) != null);
                }
            });
            setPageComplete(false);
        } else {
            // No FEC means class projects, for which the page needs no choice and is complete at
            // once.
            setDescription("No FEC to select for FESA classes.");
            setPageComplete(true);
        }
    }

    /**
     * Gets the FECs to release for. Without FEC (a class), the list holds one <code>null</code> FEC, so that the
     * release is done once per CPU, for no FEC.
     *
     * @return the selected FECs
     */
    public List<String> getSelectedFECs() {
        List<String> selected = new ArrayList<String>();
        if (fecTable != null) {
            for (TableItem item : fecTable.getItems()) {
                if (item.getChecked()) {
                    selected.add(item.getText());
                }
            }
        }
        if (selected.isEmpty()) {
            // The single null entry makes the release run once without a FEC instead of not at
            // all.
            return Collections.singletonList(null);
        }
        return selected;
    }
}
