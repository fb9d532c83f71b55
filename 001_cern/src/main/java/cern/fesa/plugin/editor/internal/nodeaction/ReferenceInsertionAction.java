package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.wizard.ReferenceInsertionWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceInsertionAction extends AbstractItemAction {

	private static final String INSERT_REFERENCES = "Insert References";
	private final Element propertyElement;

	/**
	 * @param manager The action manager that invoked this action.
	 * @param elem {@link Element} of the property that might contain references.
	 */
	public ReferenceInsertionAction(AbstractNodeActionManager manager, Element elem) {
		super(manager, "Insert References...");
		propertyElement = elem;
	}

	public String getUndoDescription() {
		return INSERT_REFERENCES;
	}

	@Override
	public void run() {
		// The wizard runs between beginNodeAction and endNodeAction, so its edits fall inside this
		// node action.
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);
			ReferenceInsertionWizard referenceInsertionWizard = new ReferenceInsertionWizard(this, propertyElement);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			WizardDialog wizard = new WizardDialog(shell, referenceInsertionWizard);
			wizard.open();
			manager.endNodeAction(this);
		}
	}

	public void insertReferences(List<Element> fieldsToReference) {
		Document document = propertyElement.getOwnerDocument();
		ModelQuery modelQuery = getModelQuery();
		int vc = getValidityChecking(modelQuery);
		CMElementDeclaration declValueItem = getElementDeclaration(modelQuery, propertyElement, "value-item");
		CMElementDeclaration declStateItem = getElementDeclaration(modelQuery, propertyElement, "state-item");
		Element item;
		List<Element> valueItems = new ArrayList<Element>();
		List<Element> stateItems = new ArrayList<Element>();
		for (Element field : fieldsToReference) {
			// The field's name attribute serves both as the item name and as the referenced field
			// name.
			String refName = field.getAttribute("name");
			Node type = copyType(field);
			DesignClass.Direction direction = computeDirection(field);
			// Inserting in particular a reference from the state field?
			if (propertyElement.getNodeName().equals("GSI-Status-Property") && field.getLocalName().equals("state-field")) {
				item = createItem(document, "state-item", refName, type, direction, refName);
				stateItems.add(item);
			}
			else {
				// All fields that are not state item references are considered as value-item references
				item = createItem(document, "value-item", refName, type, direction, refName);
				valueItems.add(item);
			}
		}
		//If there are state items to insert, remove the existing state item first
		if (!stateItems.isEmpty()) {
			// Only the first existing state-item is removed before the new ones go in.
			Node node = propertyElement.getElementsByTagName("state-item").item(0);
			propertyElement.removeChild(node);
		}
		//Insert the state items
		insertItems(modelQuery, stateItems, declStateItem, vc);
		//Insert the value items
		insertItems(modelQuery, valueItems, declValueItem, vc);
	}

	public void insertItems(ModelQuery modelQuery, List<Element> items, CMElementDeclaration decl, int vc) {
		if (!items.isEmpty()) {
			// Only indexes below the current child count are tried. All items are inserted
			// together at the first allowed index; if none is allowed, nothing is inserted.
			for (int i = 0; i < propertyElement.getChildNodes().getLength(); i++) {
				if (modelQuery.canInsert(propertyElement, decl, i, vc)) {
					manager.insertNodesAtIndex(propertyElement, items, i, true);
					break;
				}
			}
		}
	}

	private DesignClass.Direction computeDirection(Element fieldToReference) {
		DesignClass.Direction dir = DesignClass.Direction.INOUT;
		String propertyTag = propertyElement.getTagName();
		String categoryTag = fieldToReference.getParentNode().getNodeName();
		// OUT takes priority over IN. For example, a configuration field referenced from a
		// command-property gets OUT. IN applies only to other fields of a command-property, and
		// everything else stays INOUT.
		if (propertyTag.equals("acquisition-property") || categoryTag.equals("acquisition") || categoryTag.equals("configuration") || propertyTag.equals("GSI-Status-Property")) {
			dir = DesignClass.Direction.OUT;
		}
		else if (propertyTag.equals("command-property")) {
			dir = DesignClass.Direction.IN;
		}
		return dir;
	}

}
