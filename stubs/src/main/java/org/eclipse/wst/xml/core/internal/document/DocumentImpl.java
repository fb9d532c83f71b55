/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the document of an XML model: the Xerces document class that the model's parser is told to build, whose create
 * methods build the model's elements and attributes, and which reports its changes to the model.
 */
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventListener;

/**
 * The DOM document of an XML model.
 */
public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl implements IDOMDocument, NodeImpl {

    private static final long serialVersionUID = 1L;

    /** The model of the document. */
    private transient IDOMModel model;

    @Override
    public IDOMModel getModel() {
        return model;
    }

    /**
     * Joins the document to its model, which is told of each change from then on.
     * 
     * @param domModel the model
     * @param listener told of each change (DOMSubtreeModified)
     */
    void setModel(IDOMModel domModel, EventListener listener) {
        model = domModel;
        mutationEvents = true;
        addEventListener("DOMSubtreeModified", listener, false);
    }

    @Override
    public Element createElement(String tagName) {
        return new ElementImpl(this, null, tagName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        return new ElementImpl(this, namespaceURI, qualifiedName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
        return new ElementImpl(this, namespaceURI, qualifiedName, localName);
    }

    @Override
    public Attr createAttribute(String name) {
        return name.indexOf(':') < 0 ? new AttrImpl(this, null, name) : new AttrImpl(this, name);
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        return new AttrImpl(this, namespaceURI, qualifiedName);
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localName) {
        return new AttrImpl(this, namespaceURI, qualifiedName, localName);
    }
}
