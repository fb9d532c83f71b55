/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the node action manager of the XML views, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.ui.internal.contentoutline;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;

/**
 * The node action manager of an XML model shown in a viewer.
 */
public class XMLNodeActionManager extends AbstractNodeActionManager {

    /**
     * @param model the model edited
     * @param viewer the viewer that shows it
     */
    public XMLNodeActionManager(IStructuredModel model, Viewer viewer) {
        super(model, viewer);
    }
}
