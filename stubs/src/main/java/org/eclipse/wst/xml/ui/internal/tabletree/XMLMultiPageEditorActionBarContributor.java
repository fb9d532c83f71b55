/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the action bar contributor of the XML multi-page editor (named by the plug-in's editors in plugin.xml): on the
 * source page, the workbench's edit actions (undo, redo, cut, copy, paste, delete, select all, find) are the text
 * editor's; the design page has none.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Contributes the active page's edit actions.
 */
public class XMLMultiPageEditorActionBarContributor extends MultiPageEditorActionBarContributor {

    private static final ActionFactory[] ACTIONS = { ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.CUT,
            ActionFactory.COPY, ActionFactory.PASTE, ActionFactory.DELETE, ActionFactory.SELECT_ALL, ActionFactory.FIND };

    @Override
    public void setActivePage(IEditorPart activeEditor) {
        IActionBars actionBars = getActionBars();
        for (ActionFactory action : ACTIONS) {
            actionBars.setGlobalActionHandler(action.getId(),
                    activeEditor instanceof ITextEditor ? ((ITextEditor) activeEditor).getAction(action.getId()) : null);
        }
        actionBars.updateActionBars();
    }
}
