/*
 * Wizard page listing the class projects of the workspace as checkable rows and returning the
 * design classes of the checked rows. The constructor scans the open projects once and keeps each
 * one whose entity is a DesignClass in a map keyed by project name; createControl shows those
 * names in map order, and getSelectedClasses maps checked rows back through the same map. Projects
 * opened or created after the page is constructed do not appear.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Page of the classes of a new deploy unit: the class projects of the workspace. Without a class, the deploy unit
 * gets the template's.
 */
public class ClassSelectionPage extends WizardPage {

	/** The classes of the workspace, by project name */
	private final Map<String, DesignClass> classes = new LinkedHashMap<String, DesignClass>();

	private Table classTable;

	/**
	 * Constructor
	 */
	public ClassSelectionPage() {
		super(Messages.get(Message.SELECT_CLASS_TITLE));
		setTitle(Messages.get(Message.SELECT_CLASS_TITLE));
		setDescription(Messages.get(Message.SELECT_CLASS_DESCRIPTION));
		// Closed projects are skipped, and the instanceof test also drops projects whose entity is
		// not a DesignClass, including a null entity.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);
				if (entity instanceof DesignClass) {
					classes.put(project.getName(), (DesignClass) entity);
				}
			}
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		classTable = new Table(container, SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
		classTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The LinkedHashMap keeps the rows in the order the workspace returned the projects.
		for (String name : classes.keySet()) {
			new TableItem(classTable, SWT.NONE).setText(name);
		}
	}

	/**
	 * @return the selected classes
	 */
	public DesignClass[] getSelectedClasses() {
		// classTable is created in createControl, so this must not be called before the page's
		// control exists.
		List<DesignClass> selected = new ArrayList<DesignClass>();
		for (TableItem item : classTable.getItems()) {
			if (item.getChecked()) {
				// Row text is the map key, so each checked row maps back to its class; project
				// names are unique in a workspace, so no two rows share a key.
				selected.add(classes.get(item.getText()));
			}
		}
		// No checked rows yields an empty array; the page never marks itself incomplete, so the
		// wizard can finish with zero classes.
		return selected.toArray(new DesignClass[selected.size()]);
	}
}
