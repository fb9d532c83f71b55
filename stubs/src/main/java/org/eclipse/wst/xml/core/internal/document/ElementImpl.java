/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * an element of the XML model that the editor keeps in step with its text.
 */
package org.eclipse.wst.xml.core.internal.document;

import org.w3c.dom.Element;

/**
 * An element of an XML model.
 */
public abstract class ElementImpl extends NodeImpl implements Element {
}
