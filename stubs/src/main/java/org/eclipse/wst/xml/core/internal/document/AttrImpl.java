/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * an attribute of the XML model that the editor keeps in step with its text (a Xerces attribute).
 */
package org.eclipse.wst.xml.core.internal.document;

import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * An attribute of an XML model.
 */
public class AttrImpl extends AttrNSImpl implements NodeImpl {

    private static final long serialVersionUID = 1L;

    AttrImpl(CoreDocumentImpl document, String name) {
        super(document, name);
    }

    AttrImpl(CoreDocumentImpl document, String namespaceURI, String qualifiedName) {
        super(document, namespaceURI, qualifiedName);
    }

    AttrImpl(CoreDocumentImpl document, String namespaceURI, String qualifiedName, String localName) {
        super(document, namespaceURI, qualifiedName, localName);
    }
}
