/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the text of a structured model, with the members the plug-in calls.
 */
package org.eclipse.wst.sse.core.internal.provisional.text;

import org.eclipse.jface.text.IDocument;

/**
 * A document split into regions (tags, text).
 */
public interface IStructuredDocument extends IDocument {

    /**
     * @return the regions of the document, in order
     */
    IStructuredDocumentRegion[] getStructuredDocumentRegions();

    /**
     * @return the whole text
     */
    String getText();
}
