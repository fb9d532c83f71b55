/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the factory of the cell editors of the design tree, with the members the plug-in calls: a node's descriptor is
 * made from its declaration in the document's schema (XSDImpl): a combo box of the values that its type enumerates,
 * else a text.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.document.CMNodeUtil;
import org.eclipse.wst.xml.ui.internal.properties.EnumeratedStringPropertyDescriptor;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Makes the property descriptor (and so the cell editor) of a node of the design tree.
 */
public class XMLTableTreePropertyDescriptorFactory {

    /**
     * @param name the name of the attribute or element
     * @param element the element
     * @param cmNode its declaration, or null
     * @return the descriptor
     */
    protected IPropertyDescriptor createPropertyDescriptorHelper(String name, Element element, CMNode cmNode) {
        String[] values = XSDImpl.getEnumeratedValues(cmNode);
        return values.length > 0 ? new EnumeratedStringPropertyDescriptor(name, name, values)
                : new TextPropertyDescriptor(name, name);
    }

    /**
     * @param object a node of the tree: an attribute or an element
     * @return its descriptor, or null for other objects
     */
    public IPropertyDescriptor createPropertyDescriptor(Object object) {
        if (object instanceof Attr) {
            Attr attribute = (Attr) object;
            CMElementDeclaration declaration = CMNodeUtil.getElementDeclaration(attribute.getOwnerElement());
            CMNamedNodeMap attributes = declaration == null ? null : declaration.getAttributes();
            CMNode cmNode = null;
            for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
                if (attributes.item(i).getNodeName().equals(attribute.getName())) {
                    cmNode = attributes.item(i);
                }
            }
            return createPropertyDescriptorHelper(attribute.getName(), attribute.getOwnerElement(), cmNode);
        }
        if (object instanceof Element) {
            Element element = (Element) object;
            return createPropertyDescriptorHelper(element.getNodeName(), element, CMNodeUtil.getElementDeclaration(element));
        }
        return null;
    }
}
