/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the content of an element declaration.
 */
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * The declared content of an element.
 */
public interface CMContent extends CMNode {
}
