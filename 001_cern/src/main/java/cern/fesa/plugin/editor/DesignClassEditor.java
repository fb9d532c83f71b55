package cern.fesa.plugin.editor;

import cern.fesa.control.configuration.ConfigurationManager;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.SubsetDefinitionInsertionAction;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Editor for design class files.
 * 
 * 
 */
public class DesignClassEditor
        extends FesaEditor
        implements IDocumentListener {

    /** Plugin logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignClassEditor.class);

    /** ID of this editor. */
    public static final String ID = "cern.fesa.plugin.editor.designClassEditor";

    /** ID of the contexts to activate in this editor. */
    private static final String CONTEXT_ID = "cern.fesa.plugin.context.designClass";

    /** Time stamp of the last time the document was modified. */
    private long changedDocumentTimeStamp = -1;

    /** Whether data-field references are updated automatically. */
    private static final boolean AUTO_UPDATE_REFS = false;

    /**
     * Creates the editor.
     */
    public DesignClassEditor() {
        // The subclass context must be set in the constructor, because FesaEditor.init activates
        // this.contextId and init runs after construction.
        this.contextId = CONTEXT_ID;
    }

    @Override
    protected void addToolBarActions(IDesignViewer viewer) {
        // The parent call fills the separate design toolbar with expand, collapse and search. The
        // insertion actions below go into the wizard toolbar.
        super.addToolBarActions(viewer);

        if (viewer instanceof FesaXMLTableTreeViewer) {
            FesaXMLTableTreeViewer treeViewer = (FesaXMLTableTreeViewer) viewer;

            // Properties action
            final PropertyInsertionAction propertyInsertionAction = new PropertyInsertionAction();

            editorWizardManager.add(propertyInsertionAction);
            propertyInsertionAction.setViewer(treeViewer);
            
            // Runtime action
            final RtInsertionAction rtInsertionAction = new RtInsertionAction();

            editorWizardManager.add(rtInsertionAction);
            rtInsertionAction.setViewer(treeViewer);
            
            // update(true) forces the wizard toolbar to rebuild its items after the property and
            // runtime actions are added.
            editorWizardManager.update(true);

            // Subset definition action
            ConfigurationManager cfgManager = ServiceLocator.getService(ConfigurationManager.class);
            // The subset insertion action exists only when the configuration enables subset
            // implementation. The toolbar is updated again after the add so that the extra item is
            // shown.
            if(cfgManager.getSubsetImplementation()){
            	final SubsetDefinitionInsertionAction subsetInsertionAction = new SubsetDefinitionInsertionAction();
            	
            	editorWizardManager.add(subsetInsertionAction);
            	editorWizardManager.update(true);
            	subsetInsertionAction.setViewer(treeViewer);
            }
            
            propertyInsertionAction.setViewer(treeViewer);
            rtInsertionAction.setViewer(treeViewer);

        }
    }

    /**
     * FesaEditor.createPages registers this editor as a document listener, so both callbacks are
     * called on every edit and intentionally do nothing.
     */
    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // do nothing.
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        // do nothing.
    }

    /**
     * Sets an attribute in a node.
     * 
     * @param node Node to add the attribute to.
     * @param attName Name of the attribute.
     * @param val Attribute value.
     */
    public static void setAttribute(Node node, String attName, String val) {
        // DOM setNamedItem replaces an attribute of the same name, so setting an existing
        // attribute overwrites it instead of adding a duplicate.
        NamedNodeMap attributes = node.getAttributes();
        Node attNode = node.getOwnerDocument().createAttribute(attName);
        attNode.setNodeValue(val);

        attributes.setNamedItem(attNode);
    }

    /**
     * Gets the name of a referenced node.
     * 
     * @param element Node to get the referenced name from.
     * @return Referenced name in an xml reference field.
     */
    private static String getFieldRefName(ElementImpl element) {
        // Reads the data-field-ref entries among the siblings of the element, not among its own
        // children. If several siblings match, the last one wins. No match, a null child list or a
        // null element gives "".
        String name = "";

        if (element == null) {
            return "";
        }

        NodeList childNodes = element.getParentNode().getChildNodes();

        if (childNodes != null) {
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node child = childNodes.item(j);

                if (child.getNodeName().equals("data-field-ref")) {
                    NamedNodeMap chAttributes = child.getAttributes();
                    Node nameAttr = chAttributes.getNamedItem("field-name-ref");

                    name = nameAttr.getNodeValue();

                }

            }
            return name;
        }
        else {
            return "";
        }

    }

    /**
     * Retrieves the type of a node.
     * 
     * @param element Node
     * @return Type of the node.
     */
    private static String getType(ElementImpl element) {
        String type = "";
        // A null element yields an empty type.
        if (element == null) {
            return "";
        }

        NamedNodeMap attributes = element.getAttributes();
        type = attributes.getNamedItem("type").getNodeValue();

        return type;
    }

}
