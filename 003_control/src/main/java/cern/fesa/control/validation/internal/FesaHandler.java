package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors that the parser reports while it parses and validates a document, with the
 * XPath of the element being parsed.
 */
public class FesaHandler implements ErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FesaHandler.class);

    private static final String CURRENT_ELEMENT_NODE = "http://apache.org/xml/properties/dom/current-element-node";

    private final File document;

    private final DOMParser parser;

    private final List<FesaDocumentError> errors = new ArrayList<>();

    /**
     * Builds a handler for the parsing of a document.
     *
     * @param fesaDocument the document being parsed
     * @param parser the parser, which must not defer the node expansion for the XPaths to be known
     */
    public FesaHandler(FesaDocument fesaDocument, DOMParser parser) {
        this.document = fesaDocument.getAbsoluteFile();
        this.parser = parser;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        addError(ErrorLevel.WARNING, exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        addError(ErrorLevel.ERROR, exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        addError(ErrorLevel.FATAL, exception);
    }

    /**
     * @return the errors reported so far
     */
    public List<FesaDocumentError> getErrors() {
        return errors;
    }

    private void addError(ErrorLevel level, SAXParseException exception) {
        String systemId = exception.getSystemId();
        String message = exception.getMessage();
        if (!isDocument(systemId)) {
            message = "Error in included file " + systemId + ": " + message;
        }
        errors.add(new FesaDocumentError(level, message, exception.getLineNumber(), exception.getColumnNumber(), currentXPath()));
    }

    /**
     * @return whether a system id is the document's own, or unknown
     */
    private boolean isDocument(String systemId) {
        if (systemId == null) {
            return true;
        }
        try {
            return document.equals(new File(new URI(systemId)).getAbsoluteFile());
        } catch (URISyntaxException | IllegalArgumentException e) {
            // not a file
            return false;
        }
    }

    /**
     * @return the XPath of the element being parsed, <code>null</code> if unknown
     */
    private String currentXPath() {
        try {
            Object node = parser.getProperty(CURRENT_ELEMENT_NODE);
            if (node instanceof Element) {
                return XmlUtils.xPathFromNode((Element) node);
            }
        } catch (Exception e) {
            LOGGER.debug("No current element: {}", e.getMessage());
        }
        return null;
    }
}
