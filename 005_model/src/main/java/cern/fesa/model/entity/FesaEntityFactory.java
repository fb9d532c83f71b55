package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the FESA entity that matches an XML document, by its root tag.
 * 
 */
public final class FesaEntityFactory {

    /**
     * No instances: static factory only
     */
    private FesaEntityFactory() {
    }

    /**
     * Builds the entity for the specified document: a {@link DesignClass} for
     * <code>equipment-model</code>, a {@link DeployUnit} for <code>deploy-unit</code>, an
     * {@link InstantiationClass} for <code>instantiation-unit</code> and a
     * {@link DocumentationClass} for <code>documentation</code>
     * 
     * @param document the XML document
     * @return a new entity wrapping the document
     * @throws FesaException if the document has no root or an unknown root tag
     */
    public static FesaEntity newFesaEntity(final Document document) throws FesaException {
        final Element root = document.getDocumentElement();
        if (root == null) {
            throw new FesaXmlException("Document has no root element", document);
        }
        switch (root.getTagName()) {
            case DesignClass.ROOT_TAG:
                return new DesignClass(document);
            case DeployUnit.ROOT_TAG:
                return new DeployUnit(document);
            case InstantiationClass.ROOT_TAG:
                return new InstantiationClass(document);
            case DocumentationClass.ROOT_TAG:
                return new DocumentationClass(document);
            default:
                throw new FesaXmlException("Unknown FESA document root tag: " + root.getTagName(), root);
        }
    }
}
