/*
 * Lists, in a checkbox table, the instantiation units that the database holds for each given
 * deploy unit, so the user can pick the ones to extract. createControl reads each deploy-unit file
 * for its name, queries the DataBaseManager with that name and adds one row per definition. Each
 * row keeps its definition as item data and its source file in the items map. After the user's
 * choice, getInstantiations filters the checked rows by source file.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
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
 * Page of the extraction of instances: the instantiation units of the deploy units that the database holds, to select
 * the ones to extract.
 * 
 */
public class InstantiationUnitSelectionPage extends WizardPage {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstantiationUnitSelectionPage.class);

	/**
	 * The files whose instantiation units are listed; read only when the control is created.
	 */
	private final List<IFile> deployUnits;

	/** The items of the table, with their deploy unit */
	private final Map<TableItem, IFile> items = new HashMap<TableItem, IFile>();

	/**
	 * Set only in createControl, so getInstantiations needs the page's control to exist first.
	 */
	private Table table;

	/**
	 * @param deployUnits
	 *            the deploy-unit files
	 */
	public InstantiationUnitSelectionPage(List<IFile> deployUnits) {
		super(Messages.get(Message.EXTRACT_INSTANCES_TITLE));
		setTitle(Messages.get(Message.EXTRACT_INSTANCES_TITLE));
		setDescription(Messages.get(Message.EXTRACT_INSTANCES_DESCRIPTION));
		this.deployUnits = deployUnits;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		table = new Table(container, SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		for (String header : new String[] { "Deploy unit", "Server", "FEC" }) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(header);
			column.setWidth(150);
		}

		DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
		for (IFile du : deployUnits) {
			try {
				// The file is parsed to get the deploy unit's own name, which is the key the
				// database is queried with, rather than the file name.
				String duName = PluginUtils.toFesaDocument(du).read().getName();
				List<InstantiationDefinition> defs = dataBaseManager.getInstantiationDefinitions(duName);
				// A null answer is treated like an empty one: the deploy unit simply gets no rows.
				if (defs != null) {
					for (InstantiationDefinition def : defs) {
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(new String[] { def.getDeployUnitName(), def.getServerName(), def.getFecName() });
						// The definition rides on the row so that getInstantiations can return it
						// without looking it up again.
						item.setData(def);
						items.put(item, du);
					}
				}
			} catch (FesaException e) {
				// A deploy unit that cannot be read is logged and skipped, and the others still
				// get their rows.
				LOGGER.error("Could not read the instantiation units of {}", du.getName(), e);
			}
		}
		// Complete at once, since selecting nothing is accepted; getInstantiations then returns an
		// empty list.
		setPageComplete(true);
	}

	/**
	 * @param deployUnit
	 *            a deploy-unit file
	 * @return the selected instantiation units of the deploy unit
	 */
	public List<InstantiationDefinition> getInstantiations(IFile deployUnit) {
		List<InstantiationDefinition> result = new ArrayList<InstantiationDefinition>();
		for (TableItem item : table.getItems()) {
			// A row counts only if it is checked and came from this very file, so two files with
			// the same rows stay apart.
			if (item.getChecked() && deployUnit.equals(items.get(item))) {
				result.add((InstantiationDefinition) item.getData());
			}
		}
		return result;
	}
}
