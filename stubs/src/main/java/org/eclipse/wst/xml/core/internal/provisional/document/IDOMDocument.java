/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the document of an XML model.
 */
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.w3c.dom.Document;

/**
 * The DOM document of an XML model.
 */
public interface IDOMDocument extends Document, IDOMNode {
}
