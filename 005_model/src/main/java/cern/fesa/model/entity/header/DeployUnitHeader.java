package cern.fesa.model.entity.header;

import org.w3c.dom.Element;

/**
 * Header of a deploy unit: the <code>information</code> element of a deploy unit document, with
 * its <code>deploy-unit-name</code>, <code>deploy-unit-major-version</code>,
 * <code>deploy-unit-minor-version</code>, <code>deploy-unit-tiny-version</code>,
 * <code>state</code> and <code>fesa-version</code> children.
 * 
 */
public class DeployUnitHeader extends Header {

    /**
     * Builds a new deploy unit header on the specified element
     * 
     * @param headerRoot the <code>information</code> element of the deploy unit
     */
    public DeployUnitHeader(final Element headerRoot) {
        super(headerRoot, "deploy-unit");
    }
}
