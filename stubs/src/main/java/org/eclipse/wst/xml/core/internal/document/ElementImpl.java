/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * an element of the XML model that the editor keeps in step with its text: a Xerces element that also knows where
 * its start tag is in the text, and that tag's text (which the model writes back as it was while it still holds the
 * element's attributes).
 */
package org.eclipse.wst.xml.core.internal.document;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

/**
 * An element of an XML model.
 */
public class ElementImpl extends ElementNSImpl implements NodeImpl {

    private static final long serialVersionUID = 1L;

    /** Offset of the start tag in the text, -1 if not known. */
    int start = -1;

    /** Text of the start tag, null if not known. */
    String startTag;

    ElementImpl(CoreDocumentImpl document, String namespaceURI, String qualifiedName) {
        super(document, namespaceURI, qualifiedName);
    }

    ElementImpl(CoreDocumentImpl document, String namespaceURI, String qualifiedName, String localName) {
        super(document, namespaceURI, qualifiedName, localName);
    }
}
