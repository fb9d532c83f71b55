/*
 * Shows, for each project to release, whether a tag of its current version already exists and how
 * many files have uncommitted changes. For each file, createControl reads the FESA document, asks
 * the RepositoryManager about the tag and the project status, and fills one table row. Any finding
 * that needs attention raises a warning message, but the page never blocks the release.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page of the release that shows, for each project, whether its version is already tagged in the repository and
 * whether it has changes not committed.
 * 
 */
public class RepositoryCheckPage extends WizardPage {

	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryCheckPage.class);

	/**
	 * The classes or deploy units checked, one table row each.
	 */
	private final List<IFile> fesaFiles;

	/**
	 * @param fesaFiles
	 *            the classes or deploy units to release
	 */
	public RepositoryCheckPage(List<IFile> fesaFiles) {
		super(Messages.get(Message.REPOSITORY_VERIFICATIONS_TITLE));
		setTitle(Messages.get(Message.REPOSITORY_VERIFICATIONS_TITLE));
		setDescription(Messages.get(Message.REPOSITORY_VERIFICATIONS_DESCRIPTION));
		this.fesaFiles = fesaFiles;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		Table table = new Table(container, SWT.V_SCROLL | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		for (String header : new String[] { "Project", Messages.get(Message.REPOSITORY_VERIFICATION_TAG_EXISTS),
				Messages.get(Message.REPOSITORY_VERIFICATION_STATUS) }) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(header);
			column.setWidth(200);
		}

		RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);
		// Set if any project has its tag already, has changes, or could not be checked.
		boolean warning = false;
		for (IFile f : fesaFiles) {
			// The row is created before the checks so that a failing file still gets its row.
			TableItem item = new TableItem(table, SWT.NONE);
			// The defaults stay in the row when the check throws, showing "?" for unknown.
			String tagged = "?";
			String changes = "?";
			try {
				FesaDocument d = PluginUtils.toFesaDocument(f);
				FesaEntity entity = d.read();
				// The type picks where the tag is looked for: deploy-unit documents and classes
				// are tagged apart.
				ProjectType type = d.isDeployUnit() ? ProjectType.DEPLOY_UNIT_PROJECT : ProjectType.CLASS_PROJECT;
				boolean tagExists = repositoryManager.doesTagExist(entity.getName(), type, entity.getVersion());
				int changed = repositoryManager.projectStatus(d.getProjectPath()).size();
				tagged = tagExists ? "yes" : "no";
				// For example, a status of 3 entries gives "3 file(s)"; an empty status gives
				// "no".
				changes = changed == 0 ? "no" : changed + " file(s)";
				warning |= tagExists || changed != 0;
			} catch (Exception e) {
				// Any exception is caught, so one unreachable project doesn't stop the other rows.
				LOGGER.error("Could not check {} in the repository: {}", f.getName(), e.getMessage());
				warning = true;
			}
			item.setText(new String[] { f.getProject().getName(), tagged, changes });
		}
		if (warning) {
			// Only the level changes: the description text is shown again as a warning.
			setMessage(Messages.get(Message.REPOSITORY_VERIFICATIONS_DESCRIPTION), IMessageProvider.WARNING);
		}
		// Complete whatever the findings; the warning informs but does not stop the release.
		setPageComplete(true);
	}
}
