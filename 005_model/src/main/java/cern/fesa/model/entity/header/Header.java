package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class gives access to the identification of a FESA product held by one XML element: the
 * <code>information</code> element of a document, or an element that refers to another product
 * (a deploy unit's <code>class</code>, a class's <code>composition</code>, <code>association</code>
 * or <code>inheritance</code>). The children are named after the product kind, e.g. for a class:
 * 
 * <pre>
 * &lt;class-name&gt;MyClass&lt;/class-name&gt;
 * &lt;class-major-version&gt;1&lt;/class-major-version&gt;
 * &lt;class-minor-version&gt;0&lt;/class-minor-version&gt;
 * &lt;class-tiny-version&gt;0&lt;/class-tiny-version&gt;
 * &lt;state&gt;development&lt;/state&gt;
 * &lt;fesa-version&gt;4.2.0&lt;/fesa-version&gt;
 * </pre>
 * 
 */
public abstract class Header {

    /** Tag of the FESA version child */
    private static final String FESA_VERSION_TAG = "fesa-version";

    /** Tag of the state child */
    private static final String STATE_TAG = "state";

    /** The element holding the header */
    private final Element headerRoot;

    /** Prefix of the children's tags, e.g. <code>class</code> or <code>deploy-unit</code> */
    private final String prefix;

    /**
     * Builds a new header on the specified element
     * 
     * @param headerRoot the element holding the header
     * @param prefix the prefix of the name and version children's tags
     */
    protected Header(final Element headerRoot, final String prefix) {
        this.headerRoot = headerRoot;
        this.prefix = prefix;
    }

    /**
     * Returns the element holding the header
     * 
     * @return the header element
     */
    public Element getHeaderRoot() {
        return headerRoot;
    }

    /**
     * Returns the product name, from the <code>&lt;prefix&gt;-name</code> child
     * 
     * @return the product name
     * @throws FesaException if the header has no name
     */
    public String getName() throws FesaException {
        return getRequiredChild(prefix + "-name").getTextContent().trim();
    }

    /**
     * Sets the product name
     * 
     * @param name the new product name
     * @throws FesaException if the header has no name child
     */
    public void setName(final String name) throws FesaException {
        getRequiredChild(prefix + "-name").setTextContent(name);
    }

    /**
     * Returns the product version, from the <code>&lt;prefix&gt;-major-version</code>,
     * <code>-minor-version</code> and <code>-tiny-version</code> children, or else from a single
     * <code>&lt;prefix&gt;-version</code> child (as an instance's <code>deploy-unit-version</code>)
     * 
     * @return the product version
     * @throws FesaException if the header has no valid version
     */
    public Version getVersion() throws FesaException {
        if (getChild(prefix + "-major-version") != null) {
            try {
                return new Version(Integer.parseInt(getRequiredChild(prefix + "-major-version").getTextContent().trim()),
                        Integer.parseInt(getRequiredChild(prefix + "-minor-version").getTextContent().trim()),
                        Integer.parseInt(getRequiredChild(prefix + "-tiny-version").getTextContent().trim()));
            }
            catch (NumberFormatException e) {
                throw new FesaXmlException("Invalid " + prefix + " version", headerRoot, e);
            }
        }
        return new Version(getRequiredChild(prefix + "-version").getTextContent().trim());
    }

    /**
     * Sets the product version, in the same children as {@link #getVersion()} reads
     * 
     * @param version the new product version
     * @throws FesaException if the header has no version children, or if the development version
     *             is set into major/minor/tiny children
     */
    public void setVersion(final Version version) throws FesaException {
        if (getChild(prefix + "-major-version") != null) {
            if (version.isDev()) {
                throw new FesaXmlException("Version " + version + " cannot be set as major/minor/tiny numbers",
                        headerRoot);
            }
            getRequiredChild(prefix + "-major-version").setTextContent(Integer.toString(version.major));
            getRequiredChild(prefix + "-minor-version").setTextContent(Integer.toString(version.minor));
            getRequiredChild(prefix + "-tiny-version").setTextContent(Integer.toString(version.tiny));
        }
        else {
            getRequiredChild(prefix + "-version").setTextContent(version.toString());
        }
    }

    /**
     * Returns the FESA version, from the <code>fesa-version</code> child
     * 
     * @return the FESA version, possibly the development version
     * @throws FesaException if the header has no valid FESA version
     */
    public Version getFesaVersion() throws FesaException {
        return new Version(getRequiredChild(FESA_VERSION_TAG).getTextContent().trim());
    }

    /**
     * Sets the FESA version
     * 
     * @param version the new FESA version
     * @throws FesaException if the header has no FESA version child
     */
    public void setFesaVersion(final Version version) throws FesaException {
        getRequiredChild(FESA_VERSION_TAG).setTextContent(version.toString());
    }

    /**
     * Returns the product state, from the <code>state</code> child, e.g. <code>development</code>,
     * <code>inUse</code> or <code>operational</code>
     * 
     * @return the state, or <code>null</code> if the header has none
     */
    public String getState() {
        final Element state = getChild(STATE_TAG);
        return state == null ? null : state.getTextContent().trim();
    }

    /**
     * Returns the first child element with the specified tag
     * 
     * @param tag the tag of the child
     * @return the child or <code>null</code> if none
     */
    protected Element getChild(final String tag) {
        for (Node child = headerRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equals(tag)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Returns the first child element with the specified tag, which must exist
     * 
     * @param tag the tag of the child
     * @return the child
     * @throws FesaXmlException if the header has no such child
     */
    private Element getRequiredChild(final String tag) throws FesaXmlException {
        final Element child = getChild(tag);
        if (child == null) {
            throw new FesaXmlException("Missing " + tag + " in " + headerRoot.getTagName(), headerRoot);
        }
        return child;
    }
}
