/*
 * Stand-in for the XSPromoter of the jlibs fork that the FESA tooling uses (not published): generates a sample
 * document of a schema through the served jlibs XSInstance, and promotes a document to a schema by merging it into
 * such a sample.
 */
package jlibs.xml.xsd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMResult;

import jlibs.xml.sax.XMLDocument;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Generates and promotes documents of a schema.
 */
public class XSPromoter {

    private final XSInstance instance = new XSInstance();

    /**
     * @param configuration the options of the generation
     */
    public XSPromoter(XSConfiguration configuration) {
        instance.showContentModel = configuration.showContentModel;
        instance.generateFixedAttributes = configuration.generateFixedAttributes;
        instance.generateOptionalAttributes = configuration.generateOptionalAttributes;
        instance.generateOptionalElements = configuration.generateOptionalElements;
        instance.minimumElementsGenerated = configuration.minimumElementsGenerated;
        instance.maximumElementsGenerated = configuration.maximumElementsGenerated;
        instance.minimumListItemsGenerated = configuration.minimumListItemsGenerated;
        instance.maximumListItemsGenerated = configuration.maximumListItemsGenerated;
    }

    /**
     * Writes a sample document of the schema.
     *
     * @param model the schema
     * @param root the root element
     * @param document where the document is written
     */
    public void generate(XSModel model, QName root, XMLDocument document) {
        instance.generate(model, root, document);
    }

    /**
     * Writes a document of the schema that keeps the content of an old document: the sample document of the
     * schema, in which each element that the old document has at the same place takes the old attribute values,
     * text and repetitions (but the value that the schema fixes); what the schema no longer has is dropped.
     *
     * @param model the schema
     * @param old the old document
     * @param document where the promoted document is written
     * @throws ParserConfigurationException if no sample document can be made
     * @throws TransformerConfigurationException if no sample document can be made
     */
    public void promote(XSModel model, Document old, XMLDocument document)
            throws ParserConfigurationException, TransformerConfigurationException {
        Element oldRoot = old.getDocumentElement();
        DOMResult sample = new DOMResult(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        instance.generate(model, new QName(oldRoot.getTagName()), new XMLDocument(sample, false, 0, "UTF-8"));
        try {
            document.startDocument();
            write(oldRoot, ((Document) sample.getNode()).getDocumentElement(),
                    model.getElementDeclaration(oldRoot.getTagName(), null), document);
            document.endDocument();
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(Element old, Element sample, XSElementDeclaration declaration, XMLDocument document)
            throws SAXException {
        document.startElement(sample.getTagName());
        NamedNodeMap attributes = sample.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String name = attribute.getName();
            document.addAttribute(name, old.hasAttribute(name) ? old.getAttribute(name) : attribute.getValue());
        }
        List<Element> sampleChildren = children(sample, null);
        if (sampleChildren.isEmpty()) {
            boolean fixed = declaration != null && declaration.getConstraintType() == XSConstants.VC_FIXED;
            document.addText(fixed || old.getTextContent().trim().isEmpty() ? sample.getTextContent()
                    : old.getTextContent());
        }
        List<String> written = new ArrayList<>();
        for (Element sampleChild : sampleChildren) {
            String name = sampleChild.getTagName();
            List<Element> oldChildren = children(old, name);
            if (oldChildren.isEmpty()) {
                copy(sampleChild, document);
            } else if (!written.contains(name)) {
                for (Element oldChild : oldChildren) {
                    write(oldChild, sampleChild, child(declaration, name), document);
                }
            }
            written.add(name);
        }
        document.endElement();
    }

    private static void copy(Element element, XMLDocument document) throws SAXException {
        document.startElement(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            document.addAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        List<Element> children = children(element, null);
        if (children.isEmpty()) {
            document.addText(element.getTextContent());
        }
        for (Element child : children) {
            copy(child, document);
        }
        document.endElement();
    }

    private static XSElementDeclaration child(XSElementDeclaration parent, String name) {
        if (parent == null || !(parent.getTypeDefinition() instanceof XSComplexTypeDefinition)) {
            return null;
        }
        XSParticle particle = ((XSComplexTypeDefinition) parent.getTypeDefinition()).getParticle();
        return particle == null ? null : find(particle.getTerm(), name);
    }

    private static XSElementDeclaration find(XSTerm term, String name) {
        if (term instanceof XSModelGroup) {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                XSElementDeclaration found = find(((XSParticle) particles.item(i)).getTerm(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return term instanceof XSElementDeclaration && name.equals(term.getName()) ? (XSElementDeclaration) term : null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (name == null || name.equals(((Element) child).getTagName()))) {
                children.add((Element) child);
            }
        }
        return children;
    }
}
