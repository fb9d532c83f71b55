/*
 * Wizard page offering a choice between the empty class template and a user's design file,
 * returning the choice as a document or null. Every listened widget event goes to the one
 * handleEvent, which keeps the path field and Browse button enabled only while the custom option
 * is selected and marks the page complete unless the custom option is selected with a blank path.
 * getTemplate reads the widgets, so it is only valid after createControl.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the template of a new class: the framework's empty template, or a design file of the user's.
 */
public class ClassTemplatePage extends WizardPage implements Listener {

	private Button customTemplate;

	private Text designFile;

	private Button browse;

	/**
	 * Constructor
	 */
	public ClassTemplatePage() {
		super(Messages.get(Message.SELECT_TEMPLATE_TITLE));
		setTitle(Messages.get(Message.SELECT_TEMPLATE_TITLE));
		setDescription(Messages.get(Message.SELECT_TEMPLATE_DESCRIPTION));
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(2, false));

		Button emptyTemplate = new Button(container, SWT.RADIO);
		emptyTemplate.setText(Messages.get(Message.EMPTY_TEMPLATE));
		emptyTemplate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// The empty template starts selected, so the page opens complete and the path controls
		// start disabled.
		emptyTemplate.setSelection(true);

		customTemplate = new Button(container, SWT.RADIO);
		customTemplate.setText(Messages.get(Message.CUSTOM_TEMPLATE));
		customTemplate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// Only the custom button is listened to; choosing the empty button deselects this one, and
		// SWT sends the deselected radio a Selection event too, so handleEvent still runs.
		customTemplate.addListener(SWT.Selection, this);

		designFile = new Text(container, SWT.BORDER);
		designFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		designFile.setEnabled(false);
		designFile.addListener(SWT.Modify, this);

		browse = new Button(container, SWT.PUSH);
		browse.setText(Messages.get(Message.BROWSE));
		browse.setEnabled(false);
		browse.addListener(SWT.Selection, this);

		setPageComplete(true);
	}

	/**
	 * @return the design to start from, <code>null</code> for the empty template
	 */
	public FesaDocument getTemplate() {
		if (customTemplate.getSelection()) {
			// The path is trimmed the same way handleEvent checks it; a blank path cannot get here
			// because the page stays incomplete with the custom option selected.
			return new FesaDocument(designFile.getText().trim());
		}
		return null;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.widget == browse) {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.design" });
			// open returns null when the dialog is cancelled, leaving the current path as it was.
			String file = dialog.open();
			if (file != null) {
				// setText fires a Modify event on designFile, so handleEvent runs again for it
				// before this call continues.
				designFile.setText(file);
			}
		}
		designFile.setEnabled(customTemplate.getSelection());
		browse.setEnabled(customTemplate.getSelection());
		// Example: custom selected with a path of "  " trims to empty, so the page is incomplete;
		// switching back to the empty template makes it complete whatever the path holds.
		setPageComplete(!customTemplate.getSelection() || !designFile.getText().trim().isEmpty());
	}
}
