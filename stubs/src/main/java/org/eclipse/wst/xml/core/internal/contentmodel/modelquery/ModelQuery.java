/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the queries on the content model of a document, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.core.internal.contentmodel.modelquery;

import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.w3c.dom.Element;

/**
 * Tells what the schema allows where in a document.
 */
public interface ModelQuery {

    /**
     * @return the edit mode (2: only valid edits)
     */
    int getEditMode();

    /**
     * @param element an element of the document
     * @return its declaration
     */
    CMElementDeclaration getCMElementDeclaration(Element element);

    /**
     * @param parent an element of the document
     * @param declaration its declaration
     * @param includeOptions what to include
     * @return the declarations of the nodes that may be added to the element
     */
    List getAvailableContent(Element parent, CMElementDeclaration declaration, int includeOptions);

    /**
     * @param parent an element of the document
     * @param node a declaration
     * @param index a child index of the element
     * @param validityChecking how strictly to check
     * @return <code>true</code> if a node so declared may be inserted at that index
     */
    boolean canInsert(Element parent, CMNode node, int index, int validityChecking);
}
