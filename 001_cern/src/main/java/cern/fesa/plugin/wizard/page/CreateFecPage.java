/*
 * Wizard page collecting a FEC name, one value per configuration option and a flag for creating an
 * instance. The options and their allowed values are fetched from the InstantiationManager service
 * while createControl runs; each gets a read-only combo stored by option key, and getFecConfigs
 * reads back each combo's current text. handleEvent, listening to the name field and the checkbox,
 * completes the page only when the trimmed name is non-empty. The getters read widgets, so they
 * need createControl to have run.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the FEC creation: the name of the FEC, its configuration (the options the instantiation manager of the lab
 * offers) and whether an instance of the deploy unit is created on it.
 * 
 */
public class CreateFecPage extends WizardPage implements Listener {

	private Text fecName;

	private Button createInstance;

	/**
	 * Combos by option key, filled in createControl with the option names the service returned.
	 */
	private final Map<String, Combo> configs = new HashMap<String, Combo>();

	/**
	 * Default constructor.
	 */
	public CreateFecPage() {
		super(Messages.get(Message.CREATE_FEC_TITLE));
		setTitle(Messages.get(Message.CREATE_FEC_TITLE));
		setDescription(Messages.get(Message.CREATE_FEC_DESCRIPTION));
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(2, false));

		new Label(container, SWT.NULL).setText(Messages.get(Message.CREATE_FEC_NAME));
		fecName = new Text(container, SWT.BORDER);
		fecName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fecName.addListener(SWT.Modify, this);

		Group configGroup = new Group(container, SWT.NULL);
		configGroup.setText(Messages.get(Message.CREATE_FEC_CONFIGURATION));
		configGroup.setLayout(new GridLayout(2, false));
		// The group spans both columns of the two-column grid, so it takes its own row under the
		// name.
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		configGroup.setLayoutData(gridData);
		Map<String, String[]> fecConfigs = ServiceLocator.getService(InstantiationManager.class).getFecConfigs();
		for (Map.Entry<String, String[]> config : fecConfigs.entrySet()) {
			new Label(configGroup, SWT.NULL).setText(config.getKey() + ":");
			Combo combo = new Combo(configGroup, SWT.BORDER | SWT.READ_ONLY);
			combo.setItems(config.getValue());
			// select(0) preselects the first allowed value; with an empty value array nothing is
			// selected and the combo's text stays empty.
			combo.select(0);
			configs.put(config.getKey(), combo);
		}

		createInstance = new Button(container, SWT.CHECK);
		createInstance.setText(Messages.get(Message.CREATE_FEC_INSTANCE));
		createInstance.setSelection(true);
		// The checkbox also reaches handleEvent, which rechecks only the name, so toggling it
		// never changes completeness.
		createInstance.addListener(SWT.Selection, this);

		// The page starts incomplete because the name field starts empty, and stays so until a
		// Modify event brings a non-blank name.
		setPageComplete(false);
	}

	/**
	 * @return the name of the FEC
	 */
	public String getFecName() {
		return fecName.getText().trim();
	}

	/**
	 * @return the chosen value of each configuration option
	 */
	public Map<String, String> getFecConfigs() {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, Combo> config : configs.entrySet()) {
			// The result is a HashMap, so the order of options in it is unspecified.
			result.put(config.getKey(), config.getValue().getText());
		}
		return result;
	}

	/**
	 * @return <code>true</code> if an instance of the deploy unit is created on the FEC
	 */
	public boolean createFecInstance() {
		return createInstance.getSelection();
	}

	@Override
	public void handleEvent(Event event) {
		if (getFecName().isEmpty()) {
			// Example: a name of "   " trims to empty, so this error is shown and the page stays
			// incomplete.
			setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, Messages.get(Message.CREATE_FEC_NAME)));
			setPageComplete(false);
		} else {
			setErrorMessage(null);
			setPageComplete(true);
		}
		// updateButtons makes the container recheck completeness at once, so Next and Finish
		// follow the new state.
		getContainer().updateButtons();
	}
}
