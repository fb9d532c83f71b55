/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a node of the content model (the schema's declarations), with the members the plug-in calls.
 */
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * A declaration of the content model.
 */
public interface CMNode {

    /**
     * @return the name of the declared node
     */
    String getNodeName();
}
