/*
 * Asks for the name of a new project of a given type and whether to share it in the repository.
 * Each edit of the name field calls handleEvent, which trims the text, validates it through
 * FesaProjectCreator and maps the returned error to a page message. The page is complete only
 * while the name validates.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.creation.FesaProjectCreator.ProjectNameError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page of a new FESA project: its name, checked by {@link FesaProjectCreator#validateProjectName}, and whether it is
 * shared in the repository.
 */
public class ProjectNamePage extends WizardPage implements Listener {

	private final ProjectType projectType;

	private Text projectName;

	private Button share;

	/**
	 * @param projectType
	 *            the type of the new project
	 */
	public ProjectNamePage(ProjectType projectType) {
		super(Messages.get(Message.NEW_PROJECT_TITLE));
		setTitle(Messages.get(Message.NEW_PROJECT_TITLE));
		// Any type other than CLASS_PROJECT gets the deploy-unit description.
		setDescription(Messages.get(projectType == ProjectType.CLASS_PROJECT ? Message.NEW_CLASS_PROJECT_DESCRIPTION
				: Message.NEW_DEPLOY_UNIT_PROJECT_DESCRIPTION));
		this.projectType = projectType;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(2, false));

		new Label(container, SWT.NULL).setText(Messages.get(Message.PROJECT_NAME));
		projectName = new Text(container, SWT.BORDER);
		projectName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The page itself listens, so every keystroke revalidates the name.
		projectName.addListener(SWT.Modify, this);

		share = new Button(container, SWT.CHECK);
		share.setText(Messages.get(Message.SHARE_IN_REPOSITORY));

		// Starts incomplete: an empty field is not accepted until a first edit validates it.
		setPageComplete(false);
	}

	/**
	 * @return the name of the project
	 */
	public String getProjectName() {
		// Trimmed so that surrounding spaces neither fail the format check nor end up in the
		// project name.
		return projectName.getText().trim();
	}

	/**
	 * @return whether the project is to be shared in the repository
	 */
	public boolean isShared() {
		return share.getSelection();
	}

	@Override
	public void handleEvent(Event event) {
		String label = Messages.get(Message.PROJECT_NAME);
		// The project type is passed because the rules for a name can depend on it.
		ProjectNameError error = FesaProjectCreator.validateProjectName(getProjectName(), projectType);
		if (error == ProjectNameError.NAME_EMPTY) {
			setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label));
		} else if (error == ProjectNameError.NAME_TOO_LONG) {
			setErrorMessage(Messages.getError(ErrorMessage.NAME_TOO_LONG, label));
		} else if (error == ProjectNameError.NAME_FORMAT_ERROR) {
			// The identifier regular expression is shown in the message so the user sees the
			// format expected.
			setErrorMessage(Messages.getError(ErrorMessage.NAME_INCORRECT, label,
					FesaEntity.UPPERCASE_IDENTIFIER_REGEX));
		} else {
			setErrorMessage(null);
		}
		// Any error blocks the page; null, the only valid case, also clears the message above.
		setPageComplete(error == null);
	}
}
