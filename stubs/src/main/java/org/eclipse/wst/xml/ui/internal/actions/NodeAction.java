/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * an action on the nodes of an XML model, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.ui.internal.actions;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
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
     * Asks the workspace whether the file of the model may be changed (e.g. checked out, not read-only).
     * 
     * @param model the model to change
     * @param context the shell to ask the user in
     * @return <code>true</code> if the model may be changed
     */
    protected final boolean validateEdit(IStructuredModel model, Shell context) {
        ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(model.getStructuredDocument());
        IFile file = buffer == null ? null : FileBuffers.getWorkspaceFileAtLocation(buffer.getLocation());
        return file == null || ResourcesPlugin.getWorkspace().validateEdit(new IFile[] { file }, context).isOK();
    }
}
