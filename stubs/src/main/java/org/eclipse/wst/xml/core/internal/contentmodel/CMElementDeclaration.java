/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the declaration of an element, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * The declaration of an element: its attributes and its content.
 */
public interface CMElementDeclaration extends CMContent {

    /**
     * @return the declared attributes
     */
    CMNamedNodeMap getAttributes();

    /**
     * @return the declared content
     */
    CMContent getContent();
}
