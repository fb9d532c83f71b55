/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a node of a structured model found by its offset in the text.
 */
package org.eclipse.wst.sse.core.internal.provisional;

/**
 * A region of the text that the model indexes.
 */
public interface IndexedRegion {
}
