/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the manager of the node actions of an XML view (its context menu and its edits), with the members the plug-in
 * calls.
 */
package org.eclipse.wst.xml.ui.internal.actions;

import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.w3c.dom.Node;

/**
 * Fills the context menu of an XML view and makes its edits on the model.
 */
public abstract class AbstractNodeActionManager {

    private static final String IDE_ONLY = "WST's XML UI runs only in the IDE";

    /**
     * @return the model edited
     */
    public IStructuredModel getModel() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * @return the shell of the active workbench window
     */
    public Shell getWorkbenchWindowShell() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * Starts an undoable action.
     * 
     * @param action the action
     */
    public void beginNodeAction(NodeAction action) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * Ends an undoable action.
     * 
     * @param action the action
     */
    public void endNodeAction(NodeAction action) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * Inserts the node that a declaration describes, with its required content.
     * 
     * @param parent the parent node
     * @param cmnode the declaration of the node to insert
     * @param index the child index to insert at
     */
    public void insert(Node parent, CMNode cmnode, int index) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * Inserts nodes.
     * 
     * @param parent the parent node
     * @param list the nodes to insert
     * @param index the child index to insert at
     * @param format whether to format the inserted nodes
     */
    public void insertNodesAtIndex(Node parent, List list, int index, boolean format) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * Fills the context menu with the actions for the selected nodes.
     * 
     * @param menuManager the context menu
     * @param selection the selected nodes
     */
    public void fillContextMenu(IMenuManager menuManager, ISelection selection) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }
}
