/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * an XML model.
 */
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * The structured model of an XML document.
 */
public interface IDOMModel extends IStructuredModel {

    /**
     * @return the DOM of the document, null while its text was never well-formed
     */
    IDOMDocument getDocument();
}
