/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a region (e.g. a start tag) of a structured document, with the members the plug-in calls.
 */
package org.eclipse.wst.sse.core.internal.provisional.text;

/**
 * A region of a structured document, made of text regions.
 */
public interface IStructuredDocumentRegion {

    /**
     * @return the offset of the region in the document
     */
    int getStart();

    /**
     * @return the text of the region
     */
    String getText();

    /**
     * @return the text regions of the region
     */
    ITextRegionList getRegions();

    /**
     * @param region one of the text regions
     * @return its start offset in the document
     */
    int getStartOffset(ITextRegion region);

    /**
     * @param region one of the text regions
     * @return the end offset of its text in the document
     */
    int getTextEndOffset(ITextRegion region);
}
