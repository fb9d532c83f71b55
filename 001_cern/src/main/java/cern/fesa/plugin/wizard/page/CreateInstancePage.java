/*
 * Wizard page collecting an instance name and the FECs, from the array given at construction, to
 * create it on. The name starts as InstantiationManager's default prefix followed by the project
 * name, and the page is complete only when the trimmed name is non-empty and at least one row is
 * checked. handleEvent listens both to name edits and to table selection, which covers toggling a
 * row's check box. The getters read widgets, so they need createControl to have run.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the instance creation: the name of the instance and the FECs of the deploy unit to create it on.
 * 
 */
public class CreateInstancePage extends WizardPage implements Listener {

	private final String projectName;

	private final String[] fecNames;

	private Text instanceName;

	private Table fecTable;

	/**
	 * @param projectName
	 *            the deploy-unit project
	 * @param fecNames
	 *            the FECs of the deploy unit
	 */
	public CreateInstancePage(String projectName, String[] fecNames) {
		super(Messages.get(Message.CREATE_INSTANCE_TITLE));
		setTitle(Messages.get(Message.CREATE_INSTANCE_TITLE));
		setDescription(Messages.get(Message.CREATE_INSTANCE_DESCRIPTION));
		this.projectName = projectName;
		// fecNames is kept as given and read once in createControl to build the rows.
		this.fecNames = fecNames;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(2, false));

		new Label(container, SWT.NULL).setText(Messages.get(Message.CREATE_INSTANCE_NAME));
		instanceName = new Text(container, SWT.BORDER);
		instanceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The text is set before the listener is added, so no handleEvent runs here; the page
		// stays incomplete despite the filled name until a row is checked or the name is edited.
		instanceName.setText(InstantiationManager.DEFAULT_INSTANCE_NAME_PREFIX + projectName);
		instanceName.addListener(SWT.Modify, this);

		new Label(container, SWT.NULL).setText(Messages.get(Message.CREATE_INSTANCE_SELECT_FEC));
		fecTable = new Table(container, SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
		fecTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String fec : fecNames) {
			new TableItem(fecTable, SWT.NONE).setText(fec);
		}
		// On a CHECK table a Selection event also fires when a row's box is toggled, which is how
		// checking a FEC reaches handleEvent.
		fecTable.addListener(SWT.Selection, this);

		setPageComplete(false);
	}

	/**
	 * @return the name of the instance, without extension
	 */
	public String getInstanceName() {
		return instanceName.getText().trim();
	}

	/**
	 * @return the FECs to create the instance on
	 */
	public String[] getSelectedFecs() {
		List<String> fecs = new ArrayList<String>();
		for (TableItem item : fecTable.getItems()) {
			if (item.getChecked()) {
				fecs.add(item.getText());
			}
		}
		// Rows keep the order of fecNames, so the result follows that order.
		return fecs.toArray(new String[fecs.size()]);
	}

	@Override
	public void handleEvent(Event event) {
		// The error message concerns only the name; an empty FEC selection shows no message but
		// still keeps the page incomplete.
		if (getInstanceName().isEmpty()) {
			setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, Messages.get(Message.CREATE_INSTANCE_NAME)));
		} else {
			setErrorMessage(null);
		}
		// Example: name "inst" with no checked rows gives false; checking one row makes
		// getSelectedFecs return one element and the page completes.
		setPageComplete(!getInstanceName().isEmpty() && getSelectedFecs().length > 0);
	}
}
