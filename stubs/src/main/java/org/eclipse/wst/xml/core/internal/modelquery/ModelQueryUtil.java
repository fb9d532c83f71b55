/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * gives the content model queries of a model, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.core.internal.modelquery;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;

/**
 * Gives the model query of a structured model.
 */
public class ModelQueryUtil {

    private ModelQueryUtil() {
    }

    /**
     * @param model a structured model
     * @return its model query
     */
    public static ModelQuery getModelQuery(IStructuredModel model) {
        throw new UnsupportedOperationException("WST's content model runs only in the IDE");
    }
}
