/*
 * Wizard page choosing between the deploy unit's empty instance template and a copy of an existing
 * instance file. The constructor collects every ".instance" file directly inside each FEC
 * directory found under the test directory; createControl lists them in a combo and enables the
 * custom option only when at least one was found. getInstanceToClone maps the combo index back
 * into the same list, so list and combo stay aligned by position.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Page of the template of a new instance: the empty template of the deploy unit, or a copy of an instance of one of
 * its FECs.
 * 
 */
public class InstantiationTemplatePage extends WizardPage implements Listener {

	private final List<File> instances = new ArrayList<File>();

	private Button customTemplate;

	private Combo instanceCombo;

	/**
	 * @param testDirPath
	 *            the test directory of the deploy unit, holding a folder per FEC
	 */
	public InstantiationTemplatePage(String testDirPath) {
		super(Messages.get(Message.SELECT_TEMPLATE_TITLE));
		setTitle(Messages.get(Message.SELECT_TEMPLATE_TITLE));
		setDescription(Messages.get(Message.SELECT_TEMPLATE_DESCRIPTION));
		for (File fec : PluginUtils.findFECDirectories(testDirPath)) {
			// listFiles returns null when the folder cannot be listed or is not a directory, so
			// such folders are skipped.
			File[] files = fec.listFiles();
			if (files != null) {
				for (File f : files) {
					// Only the name suffix is checked, and only files directly in the FEC folder;
					// subfolders are not searched.
					if (f.getName().endsWith(".instance")) {
						instances.add(f);
					}
				}
			}
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		Button emptyTemplate = new Button(container, SWT.RADIO);
		emptyTemplate.setText(Messages.get(Message.EMPTY_TEMPLATE));
		emptyTemplate.setSelection(true);

		customTemplate = new Button(container, SWT.RADIO);
		customTemplate.setText(Messages.get(Message.CUSTOM_TEMPLATE));
		// With no instance found the custom option is disabled, leaving the empty template as the
		// only choice.
		customTemplate.setEnabled(!instances.isEmpty());
		customTemplate.addListener(SWT.Selection, this);

		instanceCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		instanceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (File instance : instances) {
			// Each entry shows the FEC folder name and the file name, e.g. a file x.instance in
			// folder dev1 shows as dev1/x.instance where the separator is a slash.
			instanceCombo.add(instance.getParentFile().getName() + File.separator + instance.getName());
		}
		// On an empty combo select(0) has no effect and the selection index stays -1, which
		// getInstanceToClone checks for.
		instanceCombo.select(0);
		// The combo starts disabled because the empty template starts selected.
		instanceCombo.setEnabled(false);

		setPageComplete(true);
	}

	/**
	 * @return the instance to copy, <code>null</code> for the empty template
	 */
	public FesaDocument getInstanceToClone() {
		if (customTemplate.getSelection() && instanceCombo.getSelectionIndex() >= 0) {
			// Combo entries were added in list order, so the selection index is also the list
			// index.
			return new FesaDocument(instances.get(instanceCombo.getSelectionIndex()));
		}
		return null;
	}

	@Override
	public void handleEvent(Event event) {
		// Only the custom button is listened to; when the empty button is chosen, the deselected
		// custom button also gets a Selection event, so the combo is disabled again.
		instanceCombo.setEnabled(customTemplate.getSelection());
	}
}
