/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the design tree of the XML multi-page editor, with the members the plug-in calls. As in the IDE, the
 * constructor makes the tree and calls {@link #createContextMenu()}.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A tree of the nodes of an XML model, with their values in a second column.
 */
public class XMLTableTreeViewer extends TreeViewer implements IDesignViewer {

    private static final String IDE_ONLY = "WST's XML UI runs only in the IDE";

    /** Makes the cell editors. */
    protected XMLTableTreePropertyDescriptorFactory propertyDescriptorFactory;

    /**
     * @param parent the parent of the tree
     */
    public XMLTableTreeViewer(Composite parent) {
        super(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        createContextMenu();
    }

    /**
     * Makes the context menu of the tree.
     */
    protected void createContextMenu() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public String getTitle() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public void setDocument(IDocument document) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public ISelectionProvider getSelectionProvider() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }
}
