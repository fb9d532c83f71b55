/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a node of the XML model that the editor keeps in step with its text, with the members the plug-in calls. The
 * model's nodes are Xerces nodes (ElementImpl, AttrImpl, DocumentImpl), so this is their common interface.
 */
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;

/**
 * A node of an XML model.
 */
public interface NodeImpl extends IDOMNode {

    @Override
    default IDOMModel getModel() {
        return ((IDOMNode) getOwnerDocument()).getModel();
    }

    /**
     * @return the text of the model that holds the node
     */
    default IStructuredDocument getStructuredDocument() {
        return getModel().getStructuredDocument();
    }
}
