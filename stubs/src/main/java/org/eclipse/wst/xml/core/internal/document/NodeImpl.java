/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a node of the XML model that the editor keeps in step with its text, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;

/**
 * A node of an XML model.
 */
public abstract class NodeImpl implements IDOMNode {

    /**
     * @return the text of the model that holds the node
     */
    public IStructuredDocument getStructuredDocument() {
        throw new UnsupportedOperationException("WST's XML model runs only in the IDE");
    }
}
