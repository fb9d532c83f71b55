/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * an action on the nodes of an XML model, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.ui.internal.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * An undoable action on the nodes of an XML model.
 */
public abstract class NodeAction extends Action {

    /**
     * @return the description of the action in the undo history
     */
    public abstract String getUndoDescription();

    /**
     * Asks the workspace whether the file of the model may be changed.
     * 
     * @param model the model to change
     * @param context the shell to ask the user in
     * @return <code>true</code> if the model may be changed
     */
    protected final boolean validateEdit(IStructuredModel model, Shell context) {
        throw new UnsupportedOperationException("WST's XML UI runs only in the IDE");
    }
}
