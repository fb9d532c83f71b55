package cern.fesa.model.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is a tool helper for XML related tasks.
 *
 */
public class XmlUtils {

  /**
   * Xerces validation feature:
   * http://xml.org/sax/features/validation
   */
  public static final String VALIDATION = "http://xml.org/sax/features/validation";

  /**
   * Xerces validation feature:
   * http://apache.org/xml/features/validation/schema
   */
  public static final String VALIDATION_SCHEMA = "http://apache.org/xml/features/validation/schema";

  /**
   * Xerces validation feature:
   * http://apache.org/xml/features/honour-all-schemaLocations
   */
  public static final String ALL_SCHEMA_LOCATIONS = "http://apache.org/xml/features/honour-all-schemaLocations";

  /**
   * Xerces validation feature:
   * http://apache.org/xml/properties/internal/grammar-pool
   */
  public static final String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";

  public static final String DEFER_NODE_EXPANSION = "http://apache.org/xml/features/dom/defer-node-expansion";

  /**
   * Xerces XInclude processing feature:
   * http://apache.org/xml/features/xinclude
   */
  public static final String XINCLUDE_SUPPORT = "http://apache.org/xml/features/xinclude";

  /**
   * Xerces XInclude processing feature:
   * http://apache.org/xml/features/xinclude/fixup-base-uris
   */
  public static final String XINCLUDE_BASE_URI = "http://apache.org/xml/features/xinclude/fixup-base-uris";

  /**
   * Xerces XInclude processing feature:
   * http://apache.org/xml/features/xinclude/fixup-language
   */
  public static final String XINCLUDE_LANGUAGE = "http://apache.org/xml/features/xinclude/fixup-language";

  /**
   * Indentation amount property {http://xml.apache.org/xslt}indent-amount
   */
  private static final String INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";

  /**
   * Unique DocumentBuilderFactory used to create DocumentBuilder classes.
   */
  private static DocumentBuilderFactory FACTORY = null;

  /**
   * Unique DocumentBuilderFactory used to create XInclude DocumentBuilder
   * classes with the appropriate xinclude fixup properties.
   */
  private static DocumentBuilderFactory XINCLUDE_FACTORY = null;

  /**
   * Unique TransformerFactory used to create Transformer instances.
   */
  private static TransformerFactory TRANSFORMER_FACTORY;

  /**
   * Indentation size or spaces per indentation level. Default value is 4.
   */
  private static String INDENTATION_SIZE = "4";

  /**
   * Builds a DOM document from a String.
   *
   * @param string
   *          the String to parse.
   * @return the document [never null]
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           if any parse errors occur.
   * @throws IOException
   *           if any I/O errors occur.
   */
  public static Document buildDocument(final String string) throws ParserConfigurationException,
      SAXException, IOException {
    // The shared factory is reused, but each call gets its own new DocumentBuilder.
    final DocumentBuilder builder = createDocumentBuilder();
    return builder.parse(new InputSource(new StringReader(string)));
  }

  /**
   * Builds a DOM document from a file.
   *
   * @param file
   *          the file to parse.
   * @return Document
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           if any parse errors occur.
   * @throws IOException
   *           if any I/O errors occur.
   */
  public static Document buildDocument(final File file) throws ParserConfigurationException,
      SAXException, IOException {
    final DocumentBuilder builder = createDocumentBuilder();
    return builder.parse(file);
  }

  /**
   * Build a Document from a root Node.
   *
   * @param root
   *          the root Node from which to get the child Nodes necessary to build
   *          the new Document.
   * @return the newly built Document.
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   */
  public static Document buildDocument(final Node root) throws ParserConfigurationException {
    // the newly built document
    Document document = null;
    final DocumentBuilder builder = createDocumentBuilder();
    document = builder.newDocument();
    // importNode makes a deep copy, so the source tree is left attached to its own document and is
    // not modified.
    Node importedNode = document.importNode(root, true);
    document.appendChild(importedNode);

    return document;
  }

  /**
   * Builds a DOM document from a string supporting xInclude tags.
   *
   * @param string
   *          The string to parse.
   * @return Document
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           if any parse errors occur.
   * @throws IOException
   *           if any I/O errors occur.
   */
  public static Document buildXIncludeDocument(final String string) throws ParserConfigurationException,
      SAXException, IOException {
    final DocumentBuilder builder = createXIncludeDocumentBuilder();

    return builder.parse(new InputSource(new StringReader(string)));
  }

  /**
   * Builds a DOM document from a file supporting xInclude tags.
   *
   * @param file
   *          the file to parse.
   * @return the document.
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           if any parse errors occur.
   * @throws IOException
   *           if any I/O errors occur.
   */
  public static Document buildXIncludeDocument(final File file) throws ParserConfigurationException,
      SAXException, IOException {
    final DocumentBuilder builder = createXIncludeDocumentBuilder();
    return builder.parse(file);
  }

  /**
   * Write document to file.
   *
   * @param file
   *          the target file.
   * @param document
   *          the document to write.
   * @throws TransformerFactoryConfigurationError
   *           thrown if creation of the underlying {@link TransformerFactory}
   *           fails.
   * @throws TransformerException
   *           thrown if errors occur during the transformation of the XML
   *           document.
   */
  public static void writeDocument(final File file, final Document document)
      throws TransformerFactoryConfigurationError, TransformerException {
    // Indentation follows the INDENTATION_SIZE in effect when this call creates its transformer.
    final Transformer transformer = createPrettyTransformer();
    final DOMSource source = new DOMSource(document);
    final StreamResult result = new StreamResult(file);
    transformer.transform(source, result);
  }

  /**
   * Transform a Node to a XML text.
   *
   * @param node
   *          the Node to serialize
   * @return String containing the XML text
   * @throws TransformerFactoryConfigurationError
   *           thrown if creation of the underlying {@link TransformerFactory}
   *           fails.
   * @throws TransformerException
   *           thrown if errors occur during the transformation of the XML
   *           document.
   */
  public static String nodeToString(final Node node) throws TransformerFactoryConfigurationError, TransformerException {
    final Transformer transformer = createPrettyTransformer();

    // The XML declaration is kept only for a Document without a doctype. Elements, and documents
    // that have a doctype, are written without it.
    if (!(node instanceof Document) || ((Document) node).getDoctype() != null) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    }

    final DOMSource source = new DOMSource(node);
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    transformer.transform(source, result);

    return writer.toString();
  }

  /**
   * Set the transformer indentation size for serialization.
   *
   * @param indentationSize
   *          indentationSize the number of spaces per indentation level as a
   *          String
   */
  public static void setIndentationSize(final String indentationSize) {
    // Affects only transformers created after this call; the value is passed through as a string
    // without any check.
    INDENTATION_SIZE = indentationSize;
  }

  /**
   * Set the transformer indentation size for serialization.
   *
   * @param indentationSize
   *          indentationSize the number of spaces per indentation level as an
   *          int.
   */
  public static void setIndentationSize(final int indentationSize) {
    setIndentationSize(Integer.toString(indentationSize));
  }

  /**
   * Loads the JAXP <code>DocumentBuilderFactory</code> class,
   * configures it, and returns a <code>DocumentBuilder</code> instance.
   *
   * @return a new DocumentBuilder configured with the given properties.
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   */
  private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
    // The factory is created and configured only on first use. The entity settings are applied
    // once and then hold for every later builder.
    if (FACTORY == null) {
      FACTORY = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
      FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    // A new builder per call, because DocumentBuilder instances are not meant to be shared between
    // concurrent parses.
    return FACTORY.newDocumentBuilder();
  }

  /**
   * Create a Transformer with pretty-print enabled.
   *
   * @return the transformer.
   * @throws TransformerFactoryConfigurationError
   *           thrown if creation of the underlying {@link TransformerFactory}
   *           fails.
   * @throws TransformerConfigurationException
   *           thrown if creation of a new Transformer fails.
   */
  private static Transformer createPrettyTransformer() throws TransformerConfigurationException,
      TransformerFactoryConfigurationError {
    // The factory is created once; every call still returns a fresh transformer, so output
    // properties set by one caller never leak into another.
    if (TRANSFORMER_FACTORY == null) {
      TRANSFORMER_FACTORY = TransformerFactory.newInstance();
    }
    Transformer t = TRANSFORMER_FACTORY.newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    // Example: INDENTATION_SIZE "4" indents each nesting level by four spaces when the processor
    // honours this property.
    t.setOutputProperty(INDENT_AMOUNT, INDENTATION_SIZE);
    return t;
  }

  /**
   * Loads the JAXP <code>DocumentBuilderFactory</code> class,
   * configures it with the xinclude fixup properties, and returns a
   * <code>DocumentBuilder</code> instance.
   *
   * @return a new DocumentBuilder configured with the given properties and with
   *         the xinclude fixup properties properly set.
   * @throws ParserConfigurationException
   *           indicates a serious configuration error with the DocumentBuilder.
   */
  private static DocumentBuilder createXIncludeDocumentBuilder() throws ParserConfigurationException {
    if (XINCLUDE_FACTORY == null) {
      XINCLUDE_FACTORY = DocumentBuilderFactory.newInstance();
      // XInclude processing requires a namespace-aware parser.
      XINCLUDE_FACTORY.setNamespaceAware(true);
      XINCLUDE_FACTORY.setFeature(XINCLUDE_SUPPORT, true);
      // With both fixups off, included elements do not gain xml:base or xml:lang attributes.
      XINCLUDE_FACTORY.setFeature(XINCLUDE_BASE_URI, false);
      XINCLUDE_FACTORY.setFeature(XINCLUDE_LANGUAGE, false);
      // do not resolve external entities
      XINCLUDE_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
      XINCLUDE_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    return XINCLUDE_FACTORY.newDocumentBuilder();
  }

  /**
   * Create a child element, for a given child element tag, of a
   * parent element and return that child element.
   *
   * @note : There is no check of the child element tag validity.
   *
   * @param parent
   *          the parent node.
   * @param childElementTag
   *          the tag of the element to create.
   * @return the newly created child element has been added to the children of
   *         the parent node.
   */
  public static Element createChildElement(final Node parent, final String childElementTag) {
    // Creates the child element.
    final Element childElement = parent.getOwnerDocument().createElement(childElementTag);

    // Adds the child element to the parent element.
    parent.appendChild(childElement);

    // The child is appended after any existing children of the parent.
    return childElement;
  }

  /**
   * Get or create a Element in a Document using an Xpath from a parent element.
   * Often, we want only one child element in the parent and check if it
   * exists, so we can add it if not exists. We return the Node found if it
   * exists and create and add the node if it does not exist.
   *
   * @param document
   *          the Document containing the Elements.
   * @param parent
   *          the parent node.
   * @param childElementPath
   *          the Xpath of the element to search for.
   * @return the Element found or the Element created with the given Xpath.
   * @throws TransformerException
   *           if problems occur in the XPath API.
   */
  public static Element getOrCreateChildElement(final XmlBasedDocument document, final Node parent,
      final String childElementPath) throws TransformerException {

    // We search for the Element
    Element elem = (Element) XmlBasedDocument.getXPathAPI(document).selectSingleNode(parent, childElementPath);
    // If we did not find it
    if (elem == null) {
      // We create the Element
      elem = XmlUtils.createChildElement(parent, childElementPath);
    }

    return elem;
  }

  /**
   * <p>
   * This static method return a specific child element amongst the element child
   * nodes based on a given index. The index allows to get that child element
   * among the child node with the same given tag (It ignores all other child
   * nodes which don't have the same tag). The index starts with 0, so if you
   * need to return the first child element with a given tag, then use 0 as a
   * value.
   * </p>
   * <p>
   * Example :
   * </p>
   *
   * <pre>
   * &lt;parent&gt;
   *   &lt;child1 /&gt;
   *   &lt;child2 /&gt;
   *   &lt;child3 /&gt;
   *   &lt;child1 /&gt;
   *   &lt;child2 /&gt;
   * &lt;/parent&gt;
   * </pre>
   *
   * Using the example provided parameter for this method would be child1 and
   * index would be 1. The return value would be the second occurrence of the
   * child1 element which is the fourth element.
   *
   * @param parent
   *          the parent node, where to search for a child.
   * @param tag
   *          the tag of child Element to find.
   * @param index
   *          the index. Represent the index of the searched child among this
   *          specific type of child element.
   * @return the child element, the searched child or null if the searched
   *         element does not exist.
   */
  public static Element getChildElementAtIndex(final Element parent, final String tag, final int index) {
    Element childElem = null;

    // Get the list of child nodes of the parent
    NodeList children = parent.getChildNodes();

    // Counts down over matching direct children only. Example: index 1 skips the first match
    // (remaining goes 1 to 0) and returns the second.
    int remaining = index;
    for (int actual = 0; actual < children.getLength(); actual++) {
      if (children.item(actual).getNodeType() == Node.ELEMENT_NODE) {
        // Get the actual child.
        Element actualElement = (Element) children.item(actual);
        if ((actualElement.getTagName()).equals(tag)) {
          // A negative index never reaches zero here, so the result is null.
          if (remaining-- == 0) {
            childElem = actualElement;
            break;
          }
        }
      }
    }
    return childElem;
  }

  /**
   * <p>
   * This static method returns the list of children of an element which have a
   * given tag.
   * </p>
   *
   * @param parent
   *          the parent element.
   * @param tag
   *          the tag of the child Elements which we want to retrieve.
   * @return the List<Element> containing all the children of a given Element
   *         which have the given tag.
   */
  public static List<Element> getChildElements(final Element parent, final String tag) {
    // the list of elements found
    List<Element> elements = new ArrayList<Element>();

    // Get the list of child elements.
    NodeList children = parent.getElementsByTagName(tag);

    // If we have element children.
    if (children != null && children.getLength() > 0) {
      for (int index = 0; index < children.getLength(); index++) {
        // We add them to the list.
        elements.add((Element) children.item(index));
      }
    }

    return elements;
  }

  /**
   * <p>
   * This static method returns the first child based on its tag name.
   * </p>
   *
   * @param parent
   *          the parent node, where to search for a child.
   * @param tag
   *          the tag of the first child Element to find.
   * @return the first child element, or null if the element does not exist.
   */
  public static Element getFirstChildElement(final Element parent, final String tag) {
    return getChildElementAtIndex(parent, tag, 0);
  }

  /**
   * <p>
   * This static method returns the first child based on its tag name and a
   * "name" attribute.
   * </p>
   *
   * @param parent
   *          the parent node, where to search for a child.
   * @param tag
   *          the tag of the first child Element to find.
   * @param name
   *          the value of the "name" attribute of the first child Element
   *          to find.
   * @return the first child element, or null if the element does not exist.
   */
  public static Element getFirstChildElement(final Element parent, final String tag, String name) {
    // Gets all the children of the parent which have the given tag
    final NodeList children = parent.getElementsByTagName(tag);

    // For each child
    for (int index = 0; index < children.getLength(); index++) {
      final Element child = (Element) children.item(index);
      // If the child has the given "name" attribute we have found it
      if (child.getAttribute("name").equals(name)) {
        return child;
      }
    }
    return null;
  }

  /**
   * <p>
   * This static method returns a specific child element from the list of child
   * element nodes.
   * </p>
   *
   * <p>
   * It keeps only the children of the {@link Node#ELEMENT_NODE} type and
   * lists them. It returns the child element specified by its index inside
   * that list.
   * </p>
   *
   * <p>
   * For example, it is a tool to retrieve all the children elements of a parent
   * node. The following Xml example shows a list of children elements child1,
   * child2..childN :
   * </p>
   *
   * <pre>
   * &lt;parent&gt;
   *  &lt;child1&gt; //index=0
   *  &lt;child2&gt;
   *  &lt;child3&gt;
   *  &lt;child4&gt;
   *  .
   *  .
   *  .
   *  &lt;childN&gt;
   * &lt;/parent&gt;
   * </pre>
   *
   * <p>
   * The <b>index </b> parameter represent the index of the searched child
   * element. The index is between 0 and the number of <b>element </b> children.
   * With the example, an index of 1 would return the second element 'child2'.
   * </p>
   *
   * @param parent
   *          the parent node, where to search for a child.
   * @param index
   *          the index of the searched child element.
   * @return the child, or null if there is no element at that index
   */
  public static Element getChildElement(final Element parent, final int index) {
    // We get the list of child nodes.
    final NodeList nodes = parent.getChildNodes();
    // Text, comment and other non-element nodes are skipped and do not advance the count.
    int elementCount = 0;
    // We browse the child nodes until : we find an element which correspond
    // to the index
    // or all nodes are browsed and the element is not found.
    for (int i = 0; i < nodes.getLength(); i++) {
      // We get the node
      final Node node = nodes.item(i);

      // If the node is an Element
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        // Example: for whitespace, child1, whitespace, child2, index 1 returns child2. A negative
        // index returns null.
        if (elementCount == index) {
          return (Element) node;
        }
        // We increase the count to the next index
        elementCount++;
      }
    }

    return null;
  }

  /**
   * <p>
   * This static method returns the first child element from the list of child
   * element nodes.
   * </p>
   *
   * <p>
   * It keeps only the children of the {@link Node#ELEMENT_NODE} type and
   * lists them. It returns the first child element of that list.
   * </p>
   *
   * <p>
   * For example, it is a tool to retrieve all the children elements of a parent
   * node. The following Xml example shows a list of children elements child1,
   * child2..childN :
   * </p>
   *
   * <pre>
   * &lt;parent&gt;
   *  &lt;child1&gt;
   *  &lt;child2&gt;
   *  &lt;child3&gt;
   *  &lt;child4&gt;
   *  .
   *  .
   *  .
   *  &lt;childN&gt;
   * &lt;/parent&gt;
   * </pre>
   *
   * @param parent
   *          the parent node, where to search for a child.
   * @return the first child element, or null if the element does not exist.
   */
  public static Element getFirstChildElement(final Element parent) {
    return getChildElement(parent, 0);
  }

  /**
   * <p>
   * This static method returns the last child from the list of child element
   * nodes.
   * </p>
   *
   * <p>
   * It should return the last occurrence with the given tag.
   * </p>
   *
   * @param parent
   *          the parent element.
   * @param tag
   *          the tag of the child Elements which we want to retrieve.
   * @return the last Element with the given tag, or null if there is none.
   */
  public static Element getLastChildElement(final Element parent, final String tag) {
    // Retrieves all the children with the given tag in a list.
    final NodeList children = parent.getElementsByTagName(tag);
    // Returns the last element.
    return (Element) children.item(children.getLength() - 1);

  }

  /**
   * <p>
   * Insert an element after the given existing node.
   * </p>
   *
   * @param newNode
   *          the new node
   * @param refNode
   *          existing node after which the new element will be inserted.
   */
  public static void insertAfter(final Node newNode, final Node refNode) {
    // When refNode is the last child, the next sibling is null and insertBefore appends at the
    // end. refNode must have a parent.
    refNode.getParentNode().insertBefore(newNode, refNode.getNextSibling());
  }

  /**
   * Set the value of a <code>Node</code>. The first child is expected to be
   * a <code>Text</code> node. If there is no first child or it's not a
   * <code>Text</code> then a new one is created.
   *
   * @param node
   *          the node to set the value on, may not be null.
   * @param value
   *          the new value to set
   * @throws DOMException
   *           if the given <code>Node</code> is <code>null</code>.
   */
  public static void setNodeValue(final Node node, final String value) throws DOMException {
    if (node == null) {
      throw new DOMException(DOMException.NOT_FOUND_ERR, "Could not set value to null node");
    }

    // Only the first child is examined. If it is not a Text node, a new text node is appended
    // after all existing children, and any other text stays.
    Node text = node.getFirstChild();

    if (text instanceof Text) {
      text.setNodeValue(value);
    } else {
      text = node.getOwnerDocument().createTextNode(value);
      node.appendChild(text);
    }
  }

  /**
   * get the index of a node in its parent
   *
   * @param node
   *          a node
   * @return the index of this node in the children of its parent, -1 if the
   *         node has no parent
   */
  public static int getNodeIndex(final Node node) {
    final Node parent = node.getParentNode();
    if (parent != null) {
      // The index counts every child node, including text and comment nodes, not only elements.
      final NodeList childs = parent.getChildNodes();
      for (int i = 0; i < childs.getLength(); i++) {
        if (childs.item(i) == node) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Get the parent Element with a given tagname (if any).
   *
   * @param elem
   *          the Element to get the parent from
   * @param tagname
   *          the expected tagname for the parent
   * @return the closest parent with tagname as a tag name (or null if none).
   */
  public static Element findParentElement(final Node elem, final String tagname) {
    // The search starts at the parent, so elem itself never matches, and it climbs up to and
    // including the document node.
    Node parent = elem.getParentNode();
    while (parent != null) {
      if (parent instanceof Element) {
        if (((Element) parent).getTagName().equals(tagname)) {
          return (Element) parent;
        }
      }
      parent = parent.getParentNode();
    }
    return null;
  }

  /**
   * Remove a Node from the DOM. The node is removed from the children of it's
   * parent. if the node has no parent then the call is ignored.
   *
   * @param node
   *          the Node to remove
   */
  public static void removeNode(final Node node) {
    Node parent = node.getParentNode();
    // A detached node is left as it is, without an exception.
    if (parent != null) {
      parent.removeChild(node);
    }
  }

  /**
   * get an absolute xPath from a Node. This can be used on a different document
   * to find corresponding nodes.
   *
   * @param node
   *          a Node to get the xpath from
   * @return the Xpath corresponding to the given Node with an absolute path
   */
  public static String xPathFromNode(final Node node) {
    if (node == null) {
      return "";
    }

    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        final Element elem = (Element) node;
        final Node parent = elem.getParentNode();
        final String name = elem.getTagName();
        final NodeList childs = parent.getChildNodes();
        // The position is one-based and counts only preceding siblings with the same tag. Example:
        // the second <a> in <root><a/><b/><a/></root> yields /root[1]/a[2].
        int index = 1;
        for (int i = 0; i < childs.getLength(); i++) {
          Node n = childs.item(i);
          // Siblings are compared by equals, which for DOM nodes is identity, so an equal-looking
          // earlier sibling is not mistaken for elem.
          if (n.equals(elem)) {
            return xPathFromNode(parent) + "/" + node.getNodeName() + "[" + index + "]";
          }
          if (n instanceof Element) {
            if (n.getNodeName().equals(name)) {
              index++;
            }
          }
        }
        break;
      case Node.DOCUMENT_NODE:
        // The document contributes nothing, so a path always starts with "/" followed by the root
        // element.
        return "";
      case Node.ATTRIBUTE_NODE:
        final Attr attr = (Attr) node;
        // Example: attribute id on the root element gives /root[1]/@id.
        return xPathFromNode(attr.getOwnerElement()) + "/@" + attr.getName();
      default:
        break;
    }

    // Text, comment and other node types have no path here and end up in this exception.
    throw new IllegalStateException("Unexpected Node type: " + node.getNodeType());
  }

  /**
   * get an xPath suitable for matching an element with another document from a
   * Node.
   *
   * @param node
   *          a node to get the xPath matcher from
   * @return the xpath suitable for matching
   */
  public static String xPathMatcher(final Node node) {
    if (node == null) {
      return "";
    }
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        // No positions are added, so every element with the same chain of tags gets the same
        // matcher.
        return xPathMatcher(node.getParentNode()) + "/" + ((Element) node).getTagName();
      case Node.DOCUMENT_NODE:
        // Because the document returns "/", a root element r with child c gives "//r/c".
        return "/";

      case Node.TEXT_NODE:
        // Text and attribute nodes map to their element's matcher.
        return xPathMatcher(node.getParentNode());
      case Node.ATTRIBUTE_NODE:
        return xPathMatcher(((Attr) node).getOwnerElement());
      case Node.PROCESSING_INSTRUCTION_NODE:
        // processing instructions give no path
        return "";
      default:
        throw new IllegalStateException("Unexpected Node type: " + node.getNodeType());
    }
  }

  /**
   * test if a given Element has an absolute xPath included in the given set of
   * xpath or a wildcard version of the given Xpath in another document.
   *
   * @param document
   *          , the document to get the xpath API.
   * @param referenceElem
   *          Element used to compute the xPath (document root actually).
   * @param xpath
   *          a set of absolute xpath values (separated with |) to be checked
   * @param elem
   *          the Element to check for the match
   * @return true if node elem as the given xPath or is a child of the matched
   *         xPath.
   * @throws TransformerException
   *           if problems occur in the XPath API.
   */
  public static boolean elementMatchXPath(final XmlBasedDocument document, final Element referenceElem,
      final String xpath, final Element elem) throws TransformerException {
    String[] xpaths = xpath.split("\\|");
    boolean candidate = false;
    for (int i = 0; i < xpaths.length; i++) {
      Element leafElement = elem;
      String leafXPath = xpaths[i].trim();
      boolean reject = false;
      while (!candidate && !reject) {
        // Each trailing "*" step climbs one level from elem and drops that step. The first named
        // step must then equal the tag of the element reached.
        int index = leafXPath.lastIndexOf('/');
        // A last step carrying a predicate such as b[1] never equals a tag name, so that
        // alternative is rejected here.
        String tag = leafXPath.substring(index + 1);
        if (tag.equals("*")) {
          Node parent = leafElement.getParentNode();
          if (parent instanceof Element) {
            leafElement = (Element) parent;
            // cut end
            leafXPath = leafXPath.substring(0, index);
          } else {
            reject = true;
          }
        } else if (tag.equals(leafElement.getTagName())) {
          candidate = true;
        } else {
          // the xpath has no wildcard here and its last step does not match
          // the leaf tag
          reject = true;
        }
      }
      // One candidate alternative is enough to move on to full evaluation.
      if (candidate) {
        break;
      }
    }

    if (candidate) {
      // The cheap tag check only filters. The real answer comes from evaluating the whole
      // expression, all alternatives included, from referenceElem.
      NodeList nl = XmlBasedDocument.getXPathAPI(document).selectNodeList(referenceElem, xpath);
      return contains(nl, elem);
    } else {
      return false;
    }

  }

  /**
   * check if a parent node contain a given child node.
   *
   * @param parentNode
   *          the parent node to test
   * @param childNode
   *          the child node
   * @return true if the parent node as the child node in its children
   */
  public static boolean containsChild(final Node parentNode, final Node childNode) {
    NodeList children = parentNode.getChildNodes();
    // Because contains compares structurally, an equal-looking child also counts.
    return contains(children, childNode);
  }

  /**
   * check if a node is in a nodelist.
   *
   * @param nodelist
   *          the list to test
   * @param node
   *          the node to check
   * @return true if the nodelist contains the given node
   */
  public static boolean contains(final NodeList nodelist, final Node node) {
    for (int i = 0; i < nodelist.getLength(); i++) {
      // isEqualNode compares type, name, attributes and content, not identity, so a distinct but
      // identical node is reported as contained.
      if (nodelist.item(i).isEqualNode(node)) {
        return true;
      }
    }
    return false;
  }

  /**
   * search in a list of Elements for one which has an attribute.
   *
   * @param elements
   *          the list of Elements to search in
   * @param attribute
   *          the attribute name to search
   * @param value
   *          the value for the attribute or null to accept all
   * @return the first Element which has the given attribute, or null if none.
   */
  public static Element findElementWithAttribute(final List<Element> elements, final String attribute,
      final String value) {
    // Returns the first match in list order. An attribute that is present but empty still counts
    // as present.
    for (final Element e : elements) {
      if (e.hasAttribute(attribute)) {
        if (value == null) {
          return e;
        } else if (value.equals(e.getAttribute(attribute))) {
          return e;
        }
      }
    }
    return null;
  }

  public static Element getSingleElement(final XmlBasedDocument document, final Element base, final String xpath) {
    // A null or empty expression yields null without evaluating anything.
    if (xpath == null || xpath.isEmpty()) {
      return null;
    }
    try {
      final Node result = XmlBasedDocument.getXPathAPI(document).selectSingleNode(base, xpath);
      // A match that is not an element, such as an attribute or text node, yields null, and so
      // does no match.
      if (!(result instanceof Element)) {
        return null;
      }
      return (Element) result;
    } catch (TransformerException e) {
      // Evaluation errors are not propagated; callers see null just as for no match.
      return null;
    }

  }
}
