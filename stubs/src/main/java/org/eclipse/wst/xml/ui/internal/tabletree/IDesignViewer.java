/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the design page of the XML multi-page editor.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;

/**
 * A viewer that shows a document in the design page.
 */
public interface IDesignViewer {

    /**
     * @return the control of the viewer
     */
    Control getControl();

    /**
     * @return the title of the page
     */
    String getTitle();

    /**
     * @param document the document to show
     */
    void setDocument(IDocument document);

    /**
     * @return the selection provider of the page
     */
    ISelectionProvider getSelectionProvider();
}
