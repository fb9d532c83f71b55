/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the XML model of a structured document, kept in step with its text both ways. The DOM is parsed from the text
 * (Xerces, building the model's own node classes) whenever the text is changed from outside; when the DOM is changed,
 * the document element is written back into the text (start tags that still hold their element's attributes are
 * written as they were), replacing only the part of the text that differs.
 */
package org.eclipse.wst.xml.core.internal.document;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.DOMParser;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoManager;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.text.BasicStructuredDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The DOM of a structured document.
 */
public class DOMModelImpl implements IDOMModel, IDocumentListener, EventListener {

    /** An attribute in a start tag: its name and its quoted value. */
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s([^\\s=/>]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final IStructuredDocument text;

    private DocumentImpl document;

    private final List<Runnable> listeners = new ArrayList<Runnable>();

    /** Whether the DOM changed since it was last written to the text. */
    private boolean changed;

    /** Whether the text is being written from the DOM. */
    private boolean writing;

    private int recording;

    /**
     * @param document the text of the model
     */
    public DOMModelImpl(IStructuredDocument document) {
        this.text = document;
        parse();
        document.addDocumentListener(this);
    }

    @Override
    public IDOMDocument getDocument() {
        return document;
    }

    @Override
    public IStructuredDocument getStructuredDocument() {
        return text;
    }

    /**
     * @param listener told (in the display thread) when the DOM was changed or parsed again
     */
    public void addModelListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * @param listener a listener added before
     */
    public void removeModelListener(Runnable listener) {
        listeners.remove(listener);
    }

    @Override
    public void beginRecording(Object requester) {
        IDocumentUndoManager undo = DocumentUndoManagerRegistry.getDocumentUndoManager(text);
        if (recording++ == 0 && undo != null) {
            undo.beginCompoundChange();
        }
    }

    @Override
    public void endRecording(Object requester) {
        if (recording > 0 && --recording == 0) {
            flush();
            IDocumentUndoManager undo = DocumentUndoManagerRegistry.getDocumentUndoManager(text);
            if (undo != null) {
                undo.endCompoundChange();
            }
        }
    }

    @Override
    public IndexedRegion getIndexedRegion(int offset) {
        IndexedRegion found = document;
        NodeList elements = document == null ? null : document.getElementsByTagName("*");
        for (int i = 0; elements != null && i < elements.getLength(); i++) {
            ElementImpl element = (ElementImpl) elements.item(i);
            if (element.start >= 0 && element.start <= offset) {
                found = element;
            }
        }
        return found;
    }

    /**
     * Parses the text; keeps the DOM it has if the text is not well-formed.
     */
    private void parse() {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // the parser finds the document class through the context class loader
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            DOMParser parser = new DOMParser();
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", DocumentImpl.class.getName());
            parser.setErrorHandler(new DefaultHandler());
            parser.parse(new InputSource(new StringReader(text.get())));
            document = (DocumentImpl) parser.getDocument();
            document.setModel(this, this);
            changed = false;
            locate();
        }
        catch (Exception e) {
            // not well-formed (yet): the DOM stays as it was
        }
        finally {
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
    }

    /**
     * Gives each element the offset and the text of its start tag: the start tags of the text are those of the
     * elements, in document order.
     */
    private void locate() {
        NodeList elements = document.getElementsByTagName("*");
        int i = 0;
        for (IStructuredDocumentRegion region : text.getStructuredDocumentRegions()) {
            if (isTag(region) && !region.getText().startsWith("</") && i < elements.getLength()) {
                ElementImpl element = (ElementImpl) elements.item(i++);
                element.start = region.getStart();
                element.startTag = region.getText();
            }
        }
    }

    private static boolean isTag(IStructuredDocumentRegion region) {
        return BasicStructuredDocument.XML_TAG_NAME.equals(region.getRegions().get(0).getType());
    }

    private void changed() {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(this::changed);
            return;
        }
        for (Runnable listener : new ArrayList<Runnable>(listeners)) {
            listener.run();
        }
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // the DOM follows the text once it is changed
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        if (!writing) {
            DocumentImpl before = document;
            parse();
            if (document != before) {
                changed();
            }
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (!changed) {
            changed = true;
            Display.getDefault().asyncExec(this::flush);
        }
    }

    /**
     * Writes the changes of the DOM into the text.
     */
    public void flush() {
        ElementImpl root = document == null ? null : (ElementImpl) document.getDocumentElement();
        if (!changed || root == null || root.start < 0) {
            return;
        }
        changed = false;
        String before = text.get();
        IStructuredDocumentRegion[] regions = text.getStructuredDocumentRegions();
        int end = before.length();
        for (int i = regions.length - 1; i >= 0; i--) {
            if (isTag(regions[i])) {
                end = regions[i].getStart() + regions[i].getText().length();
                break;
            }
        }
        StringBuilder element = new StringBuilder();
        write(root, element);
        String delimiter = TextUtilities.getDefaultLineDelimiter(text);
        String after = before.substring(0, root.start) + element.toString().replace("\n", delimiter)
                + before.substring(end);
        int prefix = 0;
        int length = Math.min(before.length(), after.length());
        while (prefix < length && before.charAt(prefix) == after.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < length - prefix
                && before.charAt(before.length() - 1 - suffix) == after.charAt(after.length() - 1 - suffix)) {
            suffix++;
        }
        writing = true;
        try {
            text.replace(prefix, before.length() - prefix - suffix, after.substring(prefix, after.length() - suffix));
        }
        catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        finally {
            writing = false;
        }
        locate();
        changed();
    }

    private static void write(Node node, StringBuilder out) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                Element element = (Element) node;
                String tag = element instanceof ElementImpl ? ((ElementImpl) element).startTag : null;
                String head = tag == null ? null : tag.substring(0, tag.length() - (tag.endsWith("/>") ? 2 : 1));
                out.append(head != null && holdsAttributes(head, element) ? head : startTag(element, head));
                if (element.hasChildNodes()) {
                    out.append('>');
                    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                        write(child, out);
                    }
                    out.append("</").append(element.getTagName()).append('>');
                }
                else {
                    out.append(tag == null || tag.endsWith("/>") ? "/>" : "></" + element.getTagName() + ">");
                }
                break;
            case Node.TEXT_NODE:
                out.append(escape(node.getNodeValue(), false));
                break;
            case Node.CDATA_SECTION_NODE:
                out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
                break;
            case Node.COMMENT_NODE:
                out.append("<!--").append(node.getNodeValue()).append("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                String data = node.getNodeValue();
                out.append("<?").append(node.getNodeName()).append(data.isEmpty() ? "" : " " + data).append("?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                out.append('&').append(node.getNodeName()).append(';');
                break;
            default:
                break;
        }
    }

    /**
     * @return whether the start tag (without its end) names the element's attributes with their values
     */
    private static boolean holdsAttributes(String head, Element element) {
        Map<String, String> values = attributes(head);
        NamedNodeMap attributes = element.getAttributes();
        if (!head.startsWith("<" + element.getTagName()) || values.size() != attributes.getLength()) {
            return false;
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String value = values.get(attribute.getNodeName());
            if (value == null || !value.equals(escape(attribute.getNodeValue(), true))
                    && !value.equals(attribute.getNodeValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the start tag of the element, without its end, its attributes in the order of the former start tag
     */
    private static String startTag(Element element, String former) {
        Map<Integer, Node> ordered = new TreeMap<Integer, Node>();
        List<String> names = new ArrayList<String>(attributes(former == null ? "" : former).keySet());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            int index = names.indexOf(attributes.item(i).getNodeName());
            ordered.put(index < 0 ? names.size() + i : index, attributes.item(i));
        }
        StringBuilder out = new StringBuilder("<").append(element.getTagName());
        for (Node attribute : ordered.values()) {
            out.append(' ').append(attribute.getNodeName()).append("=\"")
                    .append(escape(attribute.getNodeValue(), true)).append('"');
        }
        return out.toString();
    }

    private static Map<String, String> attributes(String head) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(head);
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return values;
    }

    private static String escape(String value, boolean attribute) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;");
        return attribute ? escaped.replace("\"", "&quot;") : escaped.replace(">", "&gt;");
    }
}
