package cern.fesa.model.document;

import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An error found in a FESA document (by validation or fixing), with its level and, when known, its
 * position in the file and the XPath of the node at fault.
 * 
 */
public class FesaDocumentError {

    /**
     * Levels of a document error, from the most to the least severe
     */
    public enum ErrorLevel {
        /** The document cannot be processed at all */
        FATAL,
        /** The document is not valid */
        ERROR,
        /** The document is valid but something is likely wrong */
        WARNING,
        /** Information only */
        INFO
    }

    /** The level of the error */
    public final ErrorLevel level;

    /** The message of the error */
    public final String message;

    /** The line of the error in the file, -1 if unknown */
    private final int line;

    /** The column of the error in the file, -1 if unknown */
    private final int column;

    /** The XPath of the node at fault, <code>null</code> or empty if unknown */
    private final String xpath;

    /**
     * Builds a new error located in the document
     * 
     * @param level the level of the error
     * @param message the message of the error
     * @param line the line of the error in the file, -1 if unknown
     * @param column the column of the error in the file, -1 if unknown
     * @param xpath the XPath of the node at fault, <code>null</code> if unknown
     */
    public FesaDocumentError(final ErrorLevel level, final String message, final int line, final int column,
            final String xpath) {
        this.level = level;
        this.message = message;
        this.line = line;
        this.column = column;
        this.xpath = xpath;
    }

    /**
     * Builds a new error without location
     * 
     * @param level the level of the error
     * @param message the message of the error
     */
    public FesaDocumentError(final ErrorLevel level, final String message) {
        this(level, message, -1, -1, null);
    }

    /**
     * Builds a new {@link ErrorLevel#ERROR} from an XML exception, taking its message, position and
     * the XPath of its node at fault
     * 
     * @param exception the XML exception
     */
    public FesaDocumentError(final FesaXmlException exception) {
        this(ErrorLevel.ERROR, exception.getMessage(), exception.getLineNumber(), exception.getColumnNumber(),
                xPathOf(exception.getErrorNode()));
    }

    /**
     * Returns the XPath of an element or attribute node
     * 
     * @param node the node, may be <code>null</code>
     * @return the XPath of the node, or <code>null</code> if it is neither an element nor an
     *         attribute
     */
    private static String xPathOf(final Node node) {
        if (node instanceof Element || node instanceof Attr) {
            return XmlUtils.xPathFromNode(node);
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder().append(level).append(": ").append(message);
        if (line >= 0) {
            builder.append(" (line ").append(line);
            if (column >= 0) {
                builder.append(", column ").append(column);
            }
            builder.append(')');
        }
        if (xpath != null && !xpath.isEmpty()) {
            builder.append(" at ").append(xpath);
        }
        return builder.toString();
    }
}
