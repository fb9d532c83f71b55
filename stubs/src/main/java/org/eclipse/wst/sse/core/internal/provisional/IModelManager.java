/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the manager of the structured models, with the members the plug-in calls.
 */
package org.eclipse.wst.sse.core.internal.provisional;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * Manages the structured models of documents.
 */
public interface IModelManager {

    /**
     * @param document a structured document
     * @return its model, for editing
     */
    IStructuredModel getModelForEdit(IStructuredDocument document);
}
