package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action defined for the toolbar to add a subset definition inside the subset interfaces of the XML: the user picks
 * setting and acquisition properties, and the subset refers to each of them with all its value items.
 *
 */
@SuppressWarnings("restriction")
public class SubsetDefinitionInsertionAction extends BaseToolBarAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(SubsetDefinitionInsertionAction.class);

	private static final String INSERT_SUBSET_DEFINITION = "Insert subset definition";

	public SubsetDefinitionInsertionAction() {
		super(INSERT_SUBSET_DEFINITION);
		this.setImageDescriptor(UIPreferences.INSERT_SUBSETDEFINITION);
	}

	public String getUndoDescription() 
	{
		return INSERT_SUBSET_DEFINITION;
	}

	@Override
	public void run() {
		super.run();
		// Nothing happens unless validateEdit allows editing the model.
		if (validateEdit(this.manager.getModel(), this.manager.getWorkbenchWindowShell()))
		{
			DesignClass design = new DesignClass((IDOMDocument)viewer.getInput());
			List<Element> properties;
			try {
				properties = getSubsettableProperties(design);
			} catch (FesaException e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), INSERT_SUBSET_DEFINITION, e.getMessage());
				return;
			}
			// names is parallel to properties, index for index.
			List<String> names = new ArrayList<String>(properties.size());
			for (Element property : properties) {
				names.add(property.getAttribute("name"));
			}
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			ListSelectionDialog dialog = ListSelectionDialog.of(names).contentProvider(ArrayContentProvider.getInstance())
					.labelProvider(new LabelProvider()).title(Messages.get(Message.SELECT_PROPERTY_TITLE))
					.message(Messages.get(Message.SELECT_PROPERTY_DESCRIPTION)).create(shell);
			// Cancelling, or choosing nothing, begins no node action and leaves the document
			// untouched.
			if (dialog.open() == Window.OK && dialog.getResult().length > 0) {
				// Begin and end bracket the whole insertion as one node action. insertSubset
				// catches its own exceptions, so the end call is reached.
				this.manager.beginNodeAction(this);
				List<Element> selected = new ArrayList<Element>();
				for (Object name : dialog.getResult()) {
					// Names are matched back with indexOf, so with duplicate names the first
					// property of that name is taken.
					selected.add(properties.get(names.indexOf(name)));
				}
				insertSubset(design, selected);
				this.manager.endNodeAction(this);
			}
		}
	}

	/**
	 * Gets the properties a subset can refer to: the setting and acquisition properties of the interfaces.
	 * 
	 * @param design : The DesignClass model of FESA, that has the document.
	 * @return The property elements.
	 * @throws FesaException if the properties cannot be read
	 */
	private List<Element> getSubsettableProperties(DesignClass design) throws FesaException {
		List<Element> properties = new ArrayList<Element>();
		try {
			for (Element property : design.getPropertyElements()) {
				// Only properties placed directly under a setting or acquisition element are
				// offered.
				String category = property.getParentNode().getNodeName();
				if (category.equals("setting") || category.equals("acquisition")) {
					properties.add(property);
				}
			}
		} catch (FesaException e) {
			// Logged and rethrown, so run can show the message in a dialog.
			LOGGER.error("Could not read the properties: {}", e.getMessage());
			throw e;
		}
		return properties;
	}

	/**
	 * Inserts a subset, named SubsetN after the existing ones, referring to the given properties and their value
	 * items.
	 * 
	 * @param design : The DesignClass model of FESA, that has the document.
	 * @param properties : The property elements the subset refers to.
	 */
	private void insertSubset(DesignClass design, List<Element> properties) {
		Element subset = null;
		try {
			Document document = design.getXmlDocument();
			// The interface and subset-interfaces elements are made if missing.
			Element intrf = getOrCreateChildElement(document.getDocumentElement(), "interface");
			Element subsets = getOrCreateChildElement(intrf, "subset-interfaces");
			SortedSet<String> existing = design.getSubsetNames();
			subset = createCompleteElement(subsets, "subset");
			// Takes the smallest free number. With Subset1 and Subset3 existing, the new one is
			// Subset2.
			int index = 1;
			while (existing.contains("Subset" + index)) {
				index++;
			}
			subset.setAttribute("name", "Subset" + index);
			for (Element property : properties) {
				Element reference = document.createElement("property");
				reference.setAttribute("property-name-ref", property.getAttribute("name"));
				// The type is setting or acquisition, the property's parent element name.
				reference.setAttribute("type", property.getParentNode().getNodeName());
				Element items = document.createElement("items");
				// Only direct value-item children are referred to, in document order. A property
				// without any gets an empty items element.
				for (Node n = property.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && n.getNodeName().equals("value-item")) {
						Element item = document.createElement("value-item");
						item.setAttribute("value-item-name-ref", ((Element) n).getAttribute("name"));
						items.appendChild(item);
					}
				}
				reference.appendChild(items);
				// Inserting at the current child count appends, keeping the chosen order.
				this.manager.insertNodesAtIndex(subset, Collections.singletonList(reference),
						subset.getChildNodes().getLength(), true);
			}
		} catch (Exception e) {
			LOGGER.error("Could not insert subset definition: {}", e.getMessage());
			// Any failure passes the subset built so far to removeElement. It is still null if the
			// failure came before it was created.
			removeElement(subset);
		}
	}
}
