/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the factory of the cell editors of the design tree (from the schema's declarations), with the members the
 * plug-in calls.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.w3c.dom.Element;

/**
 * Makes the property descriptor (and so the cell editor) of a node of the design tree.
 */
public class XMLTableTreePropertyDescriptorFactory {

    private static final String IDE_ONLY = "WST's XML UI runs only in the IDE";

    /**
     * @param name the name of the attribute or element
     * @param element the element
     * @param cmNode its declaration
     * @return the descriptor
     */
    protected IPropertyDescriptor createPropertyDescriptorHelper(String name, Element element, CMNode cmNode) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    /**
     * @param object a node of the tree
     * @return its descriptor
     */
    public IPropertyDescriptor createPropertyDescriptor(Object object) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }
}
