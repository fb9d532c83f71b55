/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the XML multi-page editor (a design page and the source page on one structured model), with the members the
 * plug-in calls or overrides.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * The XML editor: its design page shows the document as a tree, its source page as text.
 */
public class XMLMultiPageEditorPart extends MultiPageEditorPart {

    private static final String IDE_ONLY = "WST's XML editor runs only in the IDE";

    /**
     * Makes the design page ({@link #createDesignPage()}) and the source page.
     */
    @Override
    protected void createPages() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * @return the viewer of the design page
     */
    protected IDesignViewer createDesignPage() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * @param defaultContainer the container of the pages
     * @return the container of the design page; its first child holds the tool bar
     */
    protected Composite getDesignContainer(Composite defaultContainer) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public void doSaveAs() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public boolean isSaveAsAllowed() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }
}
