/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a text region (e.g. a tag name) of a structured document region.
 */
package org.eclipse.wst.sse.core.internal.provisional.text;

/**
 * A text region.
 */
public interface ITextRegion {

    /**
     * @return the type of the region, e.g. <code>XML_TAG_NAME</code>
     */
    String getType();
}
