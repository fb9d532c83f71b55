/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the structured model of a document, with the members the plug-in calls.
 */
package org.eclipse.wst.sse.core.internal.provisional;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * The model of a structured document: its text and its nodes.
 */
public interface IStructuredModel {

    /**
     * Starts recording changes as one undoable command.
     * 
     * @param requester who records
     */
    void beginRecording(Object requester);

    /**
     * Ends recording changes.
     * 
     * @param requester who records
     */
    void endRecording(Object requester);

    /**
     * @return the text of the model
     */
    IStructuredDocument getStructuredDocument();

    /**
     * @param offset an offset in the text
     * @return the node at that offset
     */
    IndexedRegion getIndexedRegion(int offset);
}
