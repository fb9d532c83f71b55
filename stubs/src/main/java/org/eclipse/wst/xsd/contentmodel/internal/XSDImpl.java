/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the content model of a document, built from the XML schema that its root names (xsi:noNamespaceSchemaLocation),
 * read with the EMF XSD library: the declarations of its elements and attributes, what an element may hold and in
 * which order (a wildcard takes the schema's global elements), the values a simple type enumerates, and the element
 * with its required content that the editor inserts.
 */
package org.eclipse.wst.xsd.contentmodel.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.CMContent;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDAttributeUseCategory;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDWildcard;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The content model of an XML schema, adapting the schema's components.
 */
public class XSDImpl {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Schemas read, by location, with the time their file was modified. */
    private static final Map<String, Object[]> SCHEMAS = new HashMap<String, Object[]>();

    private XSDImpl() {
    }

    /**
     * @param element an element of a document
     * @return its declaration, found from the root's global declaration down the element's ancestors, or null
     */
    public static XSDElementDeclarationAdapter getElementDeclaration(Element element) {
        List<Element> path = new ArrayList<Element>();
        for (Node node = element; node instanceof Element; node = node.getParentNode()) {
            path.add(0, (Element) node);
        }
        XSDSchema schema = getSchema(element.getOwnerDocument());
        XSDElementDeclarationAdapter declaration = null;
        for (Element step : path) {
            List<XSDElementDeclarationAdapter> candidates = declaration == null
                    ? globalDeclarations(schema) : declaration.getChildDeclarations();
            declaration = null;
            for (XSDElementDeclarationAdapter candidate : candidates) {
                if (candidate.getNodeName().equals(step.getTagName())) {
                    declaration = candidate;
                    break;
                }
            }
            if (declaration == null) {
                return null;
            }
        }
        return declaration;
    }

    /**
     * @param node a declaration of an element or an attribute
     * @return the values that its simple type enumerates (true and false for a boolean), empty if none
     */
    public static String[] getEnumeratedValues(CMNode node) {
        XSDTypeDefinition type = null;
        if (node instanceof XSDElementDeclarationAdapter) {
            type = ((XSDElementDeclarationAdapter) node).declaration().getTypeDefinition();
            if (type instanceof XSDComplexTypeDefinition) {
                Object content = ((XSDComplexTypeDefinition) type).getContentType();
                type = content instanceof XSDSimpleTypeDefinition ? (XSDSimpleTypeDefinition) content : null;
            }
        }
        else if (node instanceof XSDAttributeUseAdapter) {
            type = ((XSDAttributeUse) ((XSDAttributeUseAdapter) node).getTarget()).getAttributeDeclaration()
                    .getResolvedAttributeDeclaration().getTypeDefinition();
        }
        List<String> values = new ArrayList<String>();
        for (XSDTypeDefinition t = type; t instanceof XSDSimpleTypeDefinition && values.isEmpty(); t = t.getBaseType()) {
            for (XSDEnumerationFacet facet : ((XSDSimpleTypeDefinition) t).getEnumerationFacets()) {
                values.add(facet.getLexicalValue());
            }
            if ("boolean".equals(t.getName())) {
                Collections.addAll(values, "true", "false");
            }
            if (t.getBaseType() == t) {
                break;
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * This stub finds a document's schema only through the root element's
     * xsi:noNamespaceSchemaLocation attribute, and gives null when that attribute is empty or the
     * schema fails to load; the WST XML editor also resolves schemas named by xsi:schemaLocation
     * and through its XML catalog.
     */
    private static synchronized XSDSchema getSchema(Document document) {
        Element root = document == null ? null : document.getDocumentElement();
        String location = root == null ? "" : root.getAttributeNS(XSI, "noNamespaceSchemaLocation");
        location = location.isEmpty() && root != null ? root.getAttribute("xsi:noNamespaceSchemaLocation") : location;
        if (location.isEmpty()) {
            return null;
        }
        try {
            URI uri = URI.createURI(location);
            long modified = uri.isFile() ? new File(uri.toFileString()).lastModified() : 0;
            Object[] read = SCHEMAS.get(location);
            if (read == null || (Long) read[0] != modified) {
                ResourceSet resources = new ResourceSetImpl();
                resources.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
                read = new Object[] { modified, ((XSDResourceImpl) resources.getResource(uri, true)).getSchema() };
                SCHEMAS.put(location, read);
            }
            return (XSDSchema) read[1];
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    private static List<XSDElementDeclarationAdapter> globalDeclarations(XSDSchema schema) {
        List<XSDElementDeclarationAdapter> declarations = new ArrayList<XSDElementDeclarationAdapter>();
        for (XSDElementDeclaration declaration : schema == null ? Collections.<XSDElementDeclaration> emptyList()
                : schema.getElementDeclarations()) {
            declarations.add(new XSDElementDeclarationAdapter(declaration));
        }
        return declarations;
    }

    /**
     * The declaration of an element; its target is the schema's element declaration.
     */
    public static class XSDElementDeclarationAdapter extends AdapterImpl implements CMElementDeclaration {

        /** Depth of required content built, against recursive declarations. */
        private static final int MAX_DEPTH = 16;

        XSDElementDeclarationAdapter(XSDElementDeclaration declaration) {
            setTarget(declaration.getResolvedElementDeclaration());
        }

        XSDElementDeclaration declaration() {
            return (XSDElementDeclaration) getTarget();
        }

        @Override
        public String getNodeName() {
            return declaration().getName();
        }

        @Override
        public CMNamedNodeMap getAttributes() {
            List<CMNode> attributes = new ArrayList<CMNode>();
            if (declaration().getTypeDefinition() instanceof XSDComplexTypeDefinition) {
                for (XSDAttributeUse use : ((XSDComplexTypeDefinition) declaration().getTypeDefinition())
                        .getAttributeUses()) {
                    attributes.add(new XSDAttributeUseAdapter(use));
                }
            }
            return new CMNamedNodeMap() {

                @Override
                public int getLength() {
                    return attributes.size();
                }

                @Override
                public CMNode item(int index) {
                    return attributes.get(index);
                }
            };
        }

        @Override
        public CMContent getContent() {
            return this;
        }

        private XSDParticle contentParticle() {
            XSDTypeDefinition type = declaration().getTypeDefinition();
            Object content = type instanceof XSDComplexTypeDefinition
                    ? ((XSDComplexTypeDefinition) type).getContentType() : null;
            return content instanceof XSDParticle ? (XSDParticle) content : null;
        }

        /**
         * @return the declarations of the elements that the element may hold
         */
        public List<XSDElementDeclarationAdapter> getChildDeclarations() {
            List<XSDElementDeclarationAdapter> declarations = new ArrayList<XSDElementDeclarationAdapter>();
            collect(contentParticle(), declarations);
            return declarations;
        }

        private void collect(XSDParticle particle, List<XSDElementDeclarationAdapter> declarations) {
            XSDParticleContent term = particle == null ? null : particle.getContent();
            if (term instanceof XSDElementDeclaration) {
                for (XSDElementDeclaration member : substitutes((XSDElementDeclaration) term)) {
                    declarations.add(new XSDElementDeclarationAdapter(member));
                }
            }
            else if (term instanceof XSDWildcard) {
                declarations.addAll(globalDeclarations(declaration().getSchema()));
            }
            else if (group(term) != null) {
                for (XSDParticle child : group(term).getParticles()) {
                    collect(child, declarations);
                }
            }
        }

        /**
         * @param names the names of child elements, in order
         * @return whether the element may hold them, in that order
         */
        public boolean allows(List<String> names) {
            XSDParticle particle = contentParticle();
            return particle == null ? names.isEmpty() : match(particle, names, Collections.singleton(0)).contains(names.size());
        }

        /** @return the positions in names that the particle may end at, starting at one of the given positions */
        private static Set<Integer> match(XSDParticle particle, List<String> names, Set<Integer> from) {
            Set<Integer> ends = new HashSet<Integer>(particle.getMinOccurs() == 0 ? from : Set.of());
            Set<Integer> current = from;
            for (int i = 1; !current.isEmpty() && (particle.getMaxOccurs() < 0 || i <= particle.getMaxOccurs()); i++) {
                current = matchTerm(particle.getContent(), names, current);
                if (i >= particle.getMinOccurs() && !ends.addAll(current)) {
                    break;
                }
            }
            return ends;
        }

        private static Set<Integer> matchTerm(XSDParticleContent term, List<String> names, Set<Integer> from) {
            Set<Integer> ends = new HashSet<Integer>();
            XSDModelGroup group = group(term);
            if (group == null) {
                for (int position : from) {
                    if (position < names.size() && (term instanceof XSDWildcard
                            || term instanceof XSDElementDeclaration && substitutes((XSDElementDeclaration) term)
                                    .stream().anyMatch(d -> d.getName().equals(names.get(position))))) {
                        ends.add(position + 1);
                    }
                }
            }
            else if (group.getCompositor() == XSDCompositor.SEQUENCE_LITERAL) {
                ends.addAll(from);
                for (XSDParticle child : group.getParticles()) {
                    ends = match(child, names, ends);
                }
            }
            else {
                for (XSDParticle child : group.getParticles()) {
                    ends.addAll(match(child, names, from));
                }
            }
            return ends;
        }

        private static XSDModelGroup group(XSDParticleContent term) {
            return term instanceof XSDModelGroupDefinition
                    ? ((XSDModelGroupDefinition) term).getResolvedModelGroupDefinition().getModelGroup()
                    : term instanceof XSDModelGroup ? (XSDModelGroup) term : null;
        }

        private static List<XSDElementDeclaration> substitutes(XSDElementDeclaration declaration) {
            List<XSDElementDeclaration> members = new ArrayList<XSDElementDeclaration>();
            XSDElementDeclaration resolved = declaration.getResolvedElementDeclaration();
            members.add(resolved);
            for (XSDElementDeclaration member : resolved.getSubstitutionGroup()) {
                if (!members.contains(member) && !member.isAbstract()) {
                    members.add(member);
                }
            }
            members.removeIf(XSDElementDeclaration::isAbstract);
            return members;
        }

        /**
         * @param document the document of the element
         * @return a new element so declared, with its required attributes and elements (the first of a choice)
         */
        public Element create(Document document) {
            return create(document, 0);
        }

        private Element create(Document document, int depth) {
            Element element = document.createElement(getNodeName());
            CMNamedNodeMap attributes = getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                XSDAttributeUseAdapter attribute = (XSDAttributeUseAdapter) attributes.item(i);
                XSDAttributeUse use = (XSDAttributeUse) attribute.getTarget();
                if (use.getUse() == XSDAttributeUseCategory.REQUIRED_LITERAL) {
                    element.setAttribute(attribute.getNodeName(), value(use.getLexicalValue(), attribute));
                }
            }
            String value = value(declaration().getLexicalValue(), this);
            if (contentParticle() != null && depth < MAX_DEPTH) {
                build(contentParticle(), element, document, depth);
            }
            else if (!value.isEmpty()) {
                element.appendChild(document.createTextNode(value));
            }
            return element;
        }

        private void build(XSDParticle particle, Element parent, Document document, int depth) {
            XSDParticleContent term = particle.getContent();
            for (int i = 0; i < particle.getMinOccurs(); i++) {
                if (term instanceof XSDElementDeclaration) {
                    parent.appendChild(new XSDElementDeclarationAdapter((XSDElementDeclaration) term).create(document,
                            depth + 1));
                }
                else if (group(term) != null && !group(term).getParticles().isEmpty()) {
                    List<XSDParticle> children = group(term).getParticles();
                    if (group(term).getCompositor() == XSDCompositor.CHOICE_LITERAL) {
                        children = children.subList(0, 1);
                    }
                    for (XSDParticle child : children) {
                        build(child, parent, document, depth);
                    }
                }
            }
        }

        private static String value(String lexical, CMNode node) {
            String[] values = getEnumeratedValues(node);
            return lexical != null ? lexical : values.length > 0 ? values[0] : "";
        }
    }

    /**
     * The declaration of an attribute; its target is the schema's attribute use.
     */
    public static class XSDAttributeUseAdapter extends AdapterImpl implements CMNode {

        XSDAttributeUseAdapter(XSDAttributeUse use) {
            setTarget(use);
        }

        @Override
        public String getNodeName() {
            return ((XSDAttributeUse) getTarget()).getAttributeDeclaration().getResolvedAttributeDeclaration().getName();
        }
    }
}
