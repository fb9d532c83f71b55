package cern.fesa.model.exception;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * Exception raised when an XML document, or a node of it, does not have the expected content. It
 * keeps the node at fault and, when the cause is a parse error, the position of the error in the
 * file.
 * 
 */
public class FesaXmlException extends FesaException {

    private static final long serialVersionUID = 1L;

    /** The node at fault, may be <code>null</code> */
    private final transient Node errorNode;

    /**
     * Builds a new <code>FesaXmlException</code> for the specified node
     * 
     * @param message the detail message
     * @param errorNode the node at fault (a document, an element...), may be <code>null</code>
     */
    public FesaXmlException(final String message, final Node errorNode) {
        super(message);
        this.errorNode = errorNode;
    }

    /**
     * Builds a new <code>FesaXmlException</code> for the specified node and cause
     * 
     * @param message the detail message
     * @param errorNode the node at fault (a document, an element...), may be <code>null</code>
     * @param cause the cause of the exception
     */
    public FesaXmlException(final String message, final Node errorNode, final Throwable cause) {
        super(message, cause);
        this.errorNode = errorNode;
    }

    /**
     * Returns the node at fault
     * 
     * @return the node at fault or <code>null</code> if unknown
     */
    public Node getErrorNode() {
        return errorNode;
    }

    /**
     * Returns the line of the error in the XML file, known when the cause is a parse error
     * 
     * @return the line number or -1 if unknown
     */
    public int getLineNumber() {
        return getCause() instanceof SAXParseException ? ((SAXParseException) getCause()).getLineNumber() : -1;
    }

    /**
     * Returns the column of the error in the XML file, known when the cause is a parse error
     * 
     * @return the column number or -1 if unknown
     */
    public int getColumnNumber() {
        return getCause() instanceof SAXParseException ? ((SAXParseException) getCause()).getColumnNumber() : -1;
    }
}
