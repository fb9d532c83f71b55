/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * gives the declaration of a node of an XML model, with the members the plug-in calls (from the schema of the
 * element's document, see XSDImpl).
 */
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.w3c.dom.Element;

/**
 * Declarations of the nodes of an XML model.
 */
public class CMNodeUtil {

    private CMNodeUtil() {
    }

    /**
     * @param element an element of an XML model
     * @return its declaration, or null if its document's schema does not declare it
     */
    public static CMElementDeclaration getElementDeclaration(Element element) {
        return XSDImpl.getElementDeclaration(element);
    }
}
