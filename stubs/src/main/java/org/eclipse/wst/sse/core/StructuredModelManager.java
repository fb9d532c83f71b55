/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the entry to the structured models of documents, with the members the plug-in calls. A document has one model, made
 * when it is first asked for and kept with the document.
 */
package org.eclipse.wst.sse.core;

import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.text.BasicStructuredDocument;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;

/**
 * Gives the model manager.
 */
public class StructuredModelManager {

    private static final IModelManager MANAGER = document -> {
        BasicStructuredDocument structured = (BasicStructuredDocument) document;
        synchronized (structured) {
            if (structured.model == null) {
                structured.model = new DOMModelImpl(structured);
            }
            return structured.model;
        }
    };

    private StructuredModelManager() {
    }

    /**
     * @return the model manager
     */
    public static IModelManager getModelManager() {
        return MANAGER;
    }
}
