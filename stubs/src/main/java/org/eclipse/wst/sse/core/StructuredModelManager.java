/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the entry to the structured models of documents, with the members the plug-in calls. The IDE's class is used when
 * the plug-in runs.
 */
package org.eclipse.wst.sse.core;

import org.eclipse.wst.sse.core.internal.provisional.IModelManager;

/**
 * Gives the model manager.
 */
public class StructuredModelManager {

    private StructuredModelManager() {
    }

    /**
     * @return the model manager of the IDE
     */
    public static IModelManager getModelManager() {
        throw new UnsupportedOperationException("WST's model manager runs only in the IDE");
    }
}
