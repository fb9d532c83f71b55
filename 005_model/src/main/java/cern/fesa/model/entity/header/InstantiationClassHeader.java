package cern.fesa.model.entity.header;

import org.w3c.dom.Element;

/**
 * Header of an instantiation document: its <code>information</code> element. An instance is named
 * and versioned after its deploy unit, by the <code>deploy-unit-name</code> and
 * <code>deploy-unit-version</code> children.
 * 
 */
public class InstantiationClassHeader extends Header {

    /**
     * Builds a new instantiation header on the specified element
     * 
     * @param headerRoot the <code>information</code> element of the instance
     */
    public InstantiationClassHeader(final Element headerRoot) {
        super(headerRoot, "deploy-unit");
    }
}
