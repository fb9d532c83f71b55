/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the text regions of a structured document region.
 */
package org.eclipse.wst.sse.core.internal.provisional.text;

/**
 * A list of text regions.
 */
public interface ITextRegionList {

    /**
     * @return the number of regions
     */
    int size();

    /**
     * @param index an index
     * @return the region at that index
     */
    ITextRegion get(int index);
}
