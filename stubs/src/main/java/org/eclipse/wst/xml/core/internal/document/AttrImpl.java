/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * an attribute of the XML model that the editor keeps in step with its text.
 */
package org.eclipse.wst.xml.core.internal.document;

import org.w3c.dom.Attr;

/**
 * An attribute of an XML model.
 */
public abstract class AttrImpl extends NodeImpl implements Attr {
}
