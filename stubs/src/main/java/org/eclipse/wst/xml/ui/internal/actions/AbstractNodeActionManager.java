/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the manager of the node actions of an XML view (its context menu and its edits), with the members the plug-in
 * calls: the edits are made on the DOM of the model (recorded as one change), an inserted element is built with its
 * required content from its declaration and indented like its siblings, then selected in the view. The context
 * menu gets no actions of its own.
 */
package org.eclipse.wst.xml.ui.internal.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl.XSDElementDeclarationAdapter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fills the context menu of an XML view and makes its edits on the model.
 */
public abstract class AbstractNodeActionManager {

    private final IStructuredModel model;

    private final Viewer viewer;

    /**
     * @param model the model edited
     * @param viewer the view that shows it
     */
    protected AbstractNodeActionManager(IStructuredModel model, Viewer viewer) {
        this.model = model;
        this.viewer = viewer;
    }

    /**
     * @return the model edited
     */
    public IStructuredModel getModel() {
        return model;
    }

    /**
     * @return the shell of the active workbench window
     */
    public Shell getWorkbenchWindowShell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    /**
     * Starts an undoable action.
     * 
     * @param action the action
     */
    public void beginNodeAction(NodeAction action) {
        model.beginRecording(action);
    }

    /**
     * Ends an undoable action.
     * 
     * @param action the action
     */
    public void endNodeAction(NodeAction action) {
        model.endRecording(action);
    }

    /**
     * Inserts the element that a declaration describes, with its required content.
     * 
     * @param parent the parent node
     * @param cmnode the declaration of the element to insert
     * @param index the child index to insert at
     */
    public void insert(Node parent, CMNode cmnode, int index) {
        if (cmnode instanceof XSDElementDeclarationAdapter) {
            Element element = ((XSDElementDeclarationAdapter) cmnode).create(parent.getOwnerDocument());
            insertNodesAtIndex(parent, List.of(element), index, true);
        }
    }

    /**
     * Inserts nodes.
     * 
     * @param parent the parent node
     * @param list the nodes to insert
     * @param index the child index to insert at
     * @param format whether to indent the inserted nodes like their siblings
     */
    public void insertNodesAtIndex(Node parent, List list, int index, boolean format) {
        Node before = parent.getChildNodes().item(index);
        for (Object node : list) {
            parent.insertBefore((Node) node, before);
            if (format) {
                format((Node) node);
            }
        }
        if (viewer != null && !list.isEmpty()) {
            Object last = list.get(list.size() - 1);
            viewer.getControl().getDisplay().asyncExec(() -> {
                if (!viewer.getControl().isDisposed()) {
                    viewer.setSelection(new StructuredSelection(last), true);
                }
            });
        }
    }

    /**
     * Puts a node and its child elements on lines of their own, one indentation step below their parent.
     */
    private static void format(Node node) {
        Node parent = node.getParentNode();
        String indent = indentation(parent);
        String childIndent = indent + indentationStep(node);
        // one space before and after the node (nodes removed before may have left theirs)
        while (isSpace(node.getPreviousSibling()) && isSpace(node.getPreviousSibling().getPreviousSibling())) {
            parent.removeChild(node.getPreviousSibling().getPreviousSibling());
        }
        while (isSpace(node.getNextSibling()) && isSpace(node.getNextSibling().getNextSibling())) {
            parent.removeChild(node.getNextSibling().getNextSibling());
        }
        if (isSpace(node.getPreviousSibling())) {
            node.getPreviousSibling().setNodeValue("\n" + childIndent);
        }
        else {
            parent.insertBefore(node.getOwnerDocument().createTextNode("\n" + childIndent), node);
        }
        if (!isSpace(node.getNextSibling())) {
            parent.insertBefore(node.getOwnerDocument()
                    .createTextNode("\n" + (node.getNextSibling() == null ? indent : childIndent)), node.getNextSibling());
        }
        List<Node> children = new ArrayList<Node>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add(child);
            }
        }
        children.forEach(AbstractNodeActionManager::format);
    }

    private static boolean isSpace(Node node) {
        return node != null && node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().isEmpty();
    }

    /** @return the spaces that the node's line starts with */
    private static String indentation(Node node) {
        Node previous = node.getPreviousSibling();
        String text = isSpace(previous) ? previous.getNodeValue() : "";
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    /** @return one indentation step of the document: that of the root's first child element, else a tab */
    private static String indentationStep(Node node) {
        for (Node child = node.getOwnerDocument().getDocumentElement().getFirstChild(); child != null;
                child = child.getNextSibling()) {
            if (child instanceof Element && !indentation(child).isEmpty()) {
                return indentation(child);
            }
        }
        return "\t";
    }

    /**
     * Fills the context menu with the actions for the selected nodes.
     * 
     * @param menuManager the context menu
     * @param selection the selected nodes
     */
    public void fillContextMenu(IMenuManager menuManager, ISelection selection) {
        // no actions of its own
    }
}
