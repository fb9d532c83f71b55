/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here: the factory
 * that the file buffers use for the documents of XML files (of content type org.eclipse.core.runtime.xml and those
 * based on it), declared by the stand-in bundle org.eclipse.wst.sse.core (ide/run), so that the editors' documents are
 * structured documents.
 */
package org.eclipse.wst.sse.core.internal.filebuffers;

import org.eclipse.core.filebuffers.IDocumentFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.text.BasicStructuredDocument;

/**
 * Makes the structured documents of the file buffers.
 */
@SuppressWarnings("deprecation")
public class BasicStructuredDocumentFactory implements IDocumentFactory {

    @Override
    public IDocument createDocument() {
        return new BasicStructuredDocument();
    }
}
