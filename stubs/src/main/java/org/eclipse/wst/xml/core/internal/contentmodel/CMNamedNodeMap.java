/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a list of declarations (e.g. the attributes of an element), with the members the plug-in calls.
 */
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * Declarations by index.
 */
public interface CMNamedNodeMap {

    /**
     * @return the number of declarations
     */
    int getLength();

    /**
     * @param index an index
     * @return the declaration at that index
     */
    CMNode item(int index);
}
