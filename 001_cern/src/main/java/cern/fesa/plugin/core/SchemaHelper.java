package cern.fesa.plugin.core;

import cern.fesa.model.entity.FesaEntityFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML schema of a FESA document: the declaration of one of its elements, found by the element's path from
 * the root, and what it declares (identity constraints, type).
 */
public final class SchemaHelper {

	/** The logger fields **/
	private static final Logger LOGGER = LoggerFactory.getLogger(SchemaHelper.class);

	/** Schemas already read, by path, with the time they were last modified. */
	private static final Map<String, Object[]> SCHEMAS = new HashMap<String, Object[]>();

	private SchemaHelper() {
	}

	/**
	 * Gets the identity constraints (key, keyref, unique) declared on the element's declaration.
	 *
	 * @param defElem
	 *            an element of a FESA document
	 * @return the identity constraints, empty if the element has no declaration in the document's schema
	 */
	public static List<XSDIdentityConstraintDefinition> findIdentityConstraints(Element defElem) {
		XSDElementDeclaration declaration = findDeclaration(defElem);
		if (declaration == null) {
			return Collections.emptyList();
		}
		return new ArrayList<XSDIdentityConstraintDefinition>(declaration.getIdentityConstraintDefinitions());
	}

	/**
	 * Checks whether an element is declared with the given type, or a type derived from it.
	 *
	 * @param e
	 *            an element of a FESA document
	 * @param xsdTypeName
	 *            name of a type of the document's schema
	 * @return true if the element's declared type is that type or derives from it
	 */
	public static boolean isElementOfXSDType(Element e, String xsdTypeName) {
		XSDElementDeclaration declaration = findDeclaration(e);
		if (declaration == null) {
			return false;
		}
		XSDTypeDefinition type = declaration.getTypeDefinition();
		while (type != null) {
			if (xsdTypeName.equals(type.getName())) {
				return true;
			}
			XSDTypeDefinition base = type.getBaseType();
			type = base == type ? null : base;
		}
		return false;
	}

	/**
	 * Finds the declaration of an element: the root's global declaration, then for each step down to the element the
	 * declaration of that child in its parent's content.
	 *
	 * @param element
	 *            an element of a FESA document
	 * @return its declaration, or null if the schema cannot be read or does not declare it
	 */
	private static XSDElementDeclaration findDeclaration(Element element) {
		List<Element> path = new ArrayList<Element>();
		for (Node n = element; n instanceof Element; n = n.getParentNode()) {
			path.add(0, (Element) n);
		}
		XSDSchema schema = getSchema(element);
		if (schema == null) {
			return null;
		}
		XSDElementDeclaration declaration = null;
		for (Element step : path) {
			if (declaration == null) {
				declaration = findGlobalDeclaration(schema, step.getTagName());
			} else {
				declaration = findChildDeclaration(declaration, step.getTagName());
			}
			if (declaration == null) {
				return null;
			}
		}
		return declaration;
	}

	private static XSDElementDeclaration findGlobalDeclaration(XSDSchema schema, String name) {
		for (XSDElementDeclaration d : schema.getElementDeclarations()) {
			if (name.equals(d.getName())) {
				return d;
			}
		}
		return null;
	}

	private static XSDElementDeclaration findChildDeclaration(XSDElementDeclaration parent, String name) {
		XSDTypeDefinition type = parent.getResolvedElementDeclaration().getTypeDefinition();
		if (type instanceof XSDComplexTypeDefinition) {
			Object content = ((XSDComplexTypeDefinition) type).getContentType();
			if (content instanceof XSDParticle) {
				return findInParticle((XSDParticle) content, name);
			}
		}
		return null;
	}

	private static XSDElementDeclaration findInParticle(XSDParticle particle, String name) {
		XSDParticleContent content = particle.getContent();
		if (content instanceof XSDElementDeclaration) {
			XSDElementDeclaration d = ((XSDElementDeclaration) content).getResolvedElementDeclaration();
			return name.equals(d.getName()) ? d : null;
		}
		XSDModelGroup group = null;
		if (content instanceof XSDModelGroupDefinition) {
			group = ((XSDModelGroupDefinition) content).getResolvedModelGroupDefinition().getModelGroup();
		} else if (content instanceof XSDModelGroup) {
			group = (XSDModelGroup) content;
		}
		if (group != null) {
			for (XSDParticle p : group.getContents()) {
				XSDElementDeclaration d = findInParticle(p, name);
				if (d != null) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the schema that the element's document names, once per version of the schema file.
	 *
	 * @param element
	 *            an element of a FESA document
	 * @return the schema, or null if it cannot be read
	 */
	private static XSDSchema getSchema(Element element) {
		try {
			File file = FesaEntityFactory.newFesaEntity(element.getOwnerDocument()).getSchema();
			String path = file.getAbsolutePath();
			synchronized (SCHEMAS) {
				Object[] cached = SCHEMAS.get(path);
				if (cached != null && (Long) cached[0] == file.lastModified()) {
					return (XSDSchema) cached[1];
				}
				ResourceSet resourceSet = new ResourceSetImpl();
				resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd",
						new XSDResourceFactoryImpl());
				Resource resource = resourceSet.getResource(URI.createFileURI(path), true);
				XSDSchema schema = ((XSDResourceImpl) resource).getSchema();
				SCHEMAS.put(path, new Object[] { file.lastModified(), schema });
				return schema;
			}
		} catch (Exception e) {
			LOGGER.error("Could not read the schema of the document: {}", e.getMessage());
			return null;
		}
	}
}
