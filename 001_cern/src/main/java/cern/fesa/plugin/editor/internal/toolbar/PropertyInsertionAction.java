package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Action defined for the toolbar to add a property element inside the interface element of the XML.
 *
 */
@SuppressWarnings("restriction")
public class PropertyInsertionAction extends BaseToolBarAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyInsertionAction.class);

	private static final String INSERT_PROPERTY = "Insert property";
	
	public PropertyInsertionAction() {
		super(INSERT_PROPERTY);
		this.setImageDescriptor(UIPreferences.INSERT_PROPERTY);
	}

	public String getUndoDescription() 
	{
		return INSERT_PROPERTY;
	}
	
	@Override
	public void run() {
		// This must come first: the base run creates the manager that validateEdit and the node
		// action calls below use.
		super.run();
		if (validateEdit(this.manager.getModel(), this.manager.getWorkbenchWindowShell()))
		{	
			// WizardDialog.open blocks until the dialog closes. So every edit the wizard makes
			// through insertProperty or insertReferences falls between beginNodeAction and
			// endNodeAction.
			this.manager.beginNodeAction(this);
			DesignClass design = 
					new DesignClass((IDOMDocument)viewer.getInput());
			
			PropertyInsertionWizard propertyInsertionWizard = new PropertyInsertionWizard(this, design);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			WizardDialog wizard = new WizardDialog(shell, propertyInsertionWizard);
			wizard.open();
			this.manager.endNodeAction(this);
		}
	}

	/**
	 * Inserts a property XML element in the XML.
	 * This action uses the DesignClass model of the FESA classplugin.
	 * It tries to build the property element with the right children and the right order.
	 * 
	 * @param design : The DesignClass model of FESA, that has the document. 
	 * @param propertyName : The property name.
	 * @param isGlobalDevice : Whether device model is global or local.
	 * @param propertyType : The type of the property.
	 * @param getActionName : The name of the get action. 
	 * @param setActionName : The name of the set action.
	 * @return The inserted property element, or null if the insertion failed.
	 */
	public Element insertProperty(DesignClass design, String propertyName, boolean isGlobalDevice,
			String propertyType, String getActionName, String setActionName) {
		// These are declared outside the try so the catch can remove whatever was created before a
		// failure. Elements not yet created stay null when passed to removeElement.
		Element property = null;
		Element getServerAction = null;
		Element setServerAction = null;
		try {
			Document document = design.getXmlDocument();
			property = createProperty(document, isGlobalDevice, propertyType);
			property.setAttribute("name", propertyName);
			//Status and alarm properties have no action
			if (propertyType.equals("GSI-Status-Property") ||
					propertyType.equals("alarm-details-property") ||
					propertyType.equals("alarm-event-property")) {
			} else {
				// Command properties get only a set action, acquisition properties only a get
				// action, and all other non-status, non-alarm types get both.
				if (!propertyType.equals("command-property")) {
					//Properties other than commands have a get action
					getServerAction = createServerActions(document, "get-server-action");
					getServerAction.setAttribute("name", getActionName);
					// This relies on createProperty having built the complete subtree, so that
					// get-action/server-action-ref already exists under the property.
					Element serverActionRef = design.getSingleElement(property, "get-action/server-action-ref");
					serverActionRef.setAttribute("server-action-name-ref", getActionName);
				}
				if (!propertyType.equals("acquisition-property")) {
					//Acquisition properties have no set action
					setServerAction = createServerActions(document, "set-server-action");
					setServerAction.setAttribute("name", setActionName);
					Element serverActionRef = design.getSingleElement(property, "set-action/server-action-ref");
					serverActionRef.setAttribute("server-action-name-ref", setActionName);
				}
			}
		} catch (Exception e) {
			// Any failure removes the property and server action elements made so far, and the
			// method returns null. Containers found or made by getOrCreateChildElement are not
			// removed here.
			LOGGER.error("Could not insert property: {}", e.getMessage());
			removeElement(property);
			removeElement(getServerAction);
			removeElement(setServerAction);
			property = null;
		}
		return property;
	}
	
	
	/**
	 * Inserts references inside the property, based on the properties that can have a reference.
	 * @param property : The XML element of the property where to insert the references.
	 * @param fieldsToReference : The name of the property fields that can have a reference.
	 */
	public void insertReferences(Element property, List<Element> fieldsToReference) {
		// A null property, as returned by a failed insertProperty, makes this a no-op.
		if (property != null) {
			ReferenceInsertionAction referencesAction = new ReferenceInsertionAction(this.manager, property);
			referencesAction.insertReferences(fieldsToReference);
		}
	}

	/**
	 * Creates a property element with its tree inside the XML document. 
	 * 
	 * @param document : The DOM document where to insert the property.
	 * @param isGlobalDevice : Whether device model is global or local.
	 * @param propertyType : The type of the property.
	 * @return A property element with its childs inside the document.
	 * @throws TransformerException 
	 */
	public Element createProperty(Document document,
			boolean isGlobalDevice, String propertyType) throws TransformerException {
		// Containers are looked up or created level by level. For example, "acquisition-property"
		// with isGlobalDevice false lands in
		// interface/device-interface/acquisition/acquisition-property.
		Element intrf = getOrCreateChildElement(document.getDocumentElement(), "interface");
		String device;
		if (isGlobalDevice) {
			device = "global-interface";
		} else {
			device = "device-interface";
		}
		Element deviceInterface = getOrCreateChildElement(intrf, device);
		Element category = getOrCreateChildElement(deviceInterface, getCategory(propertyType));
		return createCompleteElement(category, propertyType); 
	}

	/**
	 * Creates a server action of the given type with its children complete in the document. 
	 * 
	 * @param document : The DOM document where to insert the server action element.
	 * @param actionType : The tag of the server action (get or set).
	 * @return A server action element with its complete subtree inside the document.
	 * @throws TransformerException 
	 */
	public Element createServerActions(Document document, String actionType) throws TransformerException {
		// Server actions share the root's "actions" container with the rt actions inserted by
		// RtInsertionAction.
		Element actions = getOrCreateChildElement(document.getDocumentElement(), "actions");
		return createCompleteElement(actions, actionType);
	}
	
	/**
	 *Gets the category for the type of interface property given as a parameter
	 * @param propertyType : The type of the property interface (e.g. Setting, Status, Acquisition, etc)
	 * @return "setting" or "acquisition" string depending on the type of FESA interface property 
	 */
	
	private String getCategory(String propertyType) {
		
		// Any type not listed falls to the default. "command-property", for example, goes under
		// "setting".
		switch(propertyType) {
		case "GSI-Acquisition-Property":
		case "GSI-Status-Property":
		case "acquisition-property":
		case "alarm-details-property":
		case "alarm-event-property":
			return "acquisition";
			
		case "GSI-Setting-Property":
		default:
			return "setting";
		}
	}
}
