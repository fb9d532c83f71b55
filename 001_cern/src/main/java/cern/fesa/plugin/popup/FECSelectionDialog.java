/*
 * Lists the directories found for the test directory as checkable table rows, with an extra check
 * box that sets every row at once. On OK the names of the checked rows are gathered, and getFecs
 * returns them.
 */
package cern.fesa.plugin.popup;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Use this class to let the user select FECs of a deploy unit: the folders of its test directory.
 * 
 */
public class FECSelectionDialog extends TitleAreaDialog {

    private final String testDirectory;
    /**
     * Filled only by okPressed, so it stays empty if the dialog is cancelled or no row is checked.
     */
    private final List<String> fecs = new ArrayList<String>();
    private Table fecTable;

    public FECSelectionDialog(Shell parentShell, String testDirectory) {
	super(parentShell);
	this.testDirectory = testDirectory;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
	Composite area = (Composite) super.createDialogArea(parent);
	setTitle(Messages.get(Message.COPY_DEVICE_INSTANCE_TO_FEC_TITLE));
	setMessage(Messages.get(Message.COPY_DEVICE_INSTANCE_TO_FEC_DESCRIPTION));

	final Button allFecs = new Button(area, SWT.CHECK);
	allFecs.setText(Messages.get(Message.SELECT_ALL_FECS));

	fecTable = new Table(area, SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
	fecTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	for (File fec : PluginUtils.findFECDirectories(testDirectory)) {
	    // Entries that are not directories get no row.
	    if (fec.isDirectory()) {
		new TableItem(fecTable, SWT.NONE).setText(fec.getName());
	    }
	}

	// Copies the box's state to every row. Unchecking one row afterwards leaves the box checked.
	allFecs.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		for (TableItem item : fecTable.getItems()) {
		    item.setChecked(allFecs.getSelection());
		}
	    }
	});
	return area;
    }

    @Override
    protected void okPressed() {
	// Collects the checked rows before super.okPressed closes the dialog and disposes the table.
	for (TableItem item : fecTable.getItems()) {
	    if (item.getChecked()) {
		fecs.add(item.getText());
	    }
	}
	super.okPressed();
    }

    /**
     * @return the names of the FECs the user selected
     */
    public List<String> getFecs() {
	return fecs;
    }
}
