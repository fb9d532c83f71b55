/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a node of an XML model, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.Node;

/**
 * A DOM node of an XML model, found by its offset in the text.
 */
public interface IDOMNode extends IndexedRegion, Node {

    /**
     * @return the model that holds the node
     */
    IDOMModel getModel();
}
