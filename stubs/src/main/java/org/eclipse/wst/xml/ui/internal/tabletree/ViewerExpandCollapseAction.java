/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the expand-all and collapse-all buttons of the design page (with the platform's icons), with the members the
 * plug-in calls.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.jface.viewers.AbstractTreeViewer;

/**
 * Expands or collapses the whole tree of a viewer.
 */
public class ViewerExpandCollapseAction extends Action {

    private final boolean expand;

    private AbstractTreeViewer viewer;

    /**
     * @param expand <code>true</code> to expand, <code>false</code> to collapse
     */
    public ViewerExpandCollapseAction(boolean expand) {
        this.expand = expand;
        setToolTipText(expand ? "Expand All" : "Collapse All");
        setImageDescriptor(ResourceLocator.imageDescriptorFromBundle("org.eclipse.ui",
                "icons/full/elcl16/" + (expand ? "expandall" : "collapseall") + ".png").orElse(null));
    }

    /**
     * @param viewer the viewer to expand or collapse
     */
    public void setViewer(AbstractTreeViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        if (expand) {
            viewer.expandAll();
        }
        else {
            viewer.collapseAll();
        }
    }
}
