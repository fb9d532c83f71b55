package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import org.w3c.dom.Element;

/**
 * Header of a design class: the <code>information</code> element of a design document, or an
 * element that refers to a class (a deploy unit's <code>class</code>, a class's
 * <code>composition</code>, <code>association</code> or <code>inheritance</code>). Besides the
 * <code>class-*</code> children, a deploy unit's <code>class</code> may hold
 * <code>device-instance</code> and <code>path</code>.
 * 
 */
public class DesignClassHeader extends Header {

    /** Tag of the device presence child */
    private static final String DEVICE_INSTANCE_TAG = "device-instance";

    /** Tag of the class project path child */
    private static final String PATH_TAG = "path";

    /**
     * Whether a class deployed in a deploy unit needs device instances
     */
    public enum DevicePresence {
        /** The class needs device instances */
        REQUIRED("required");

        /** The value in the XML document */
        private final String value;

        /**
         * Builds a new enumeration value with the specified XML value
         * 
         * @param value the XML value
         */
        private DevicePresence(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Builds a new class header on the specified element
     * 
     * @param headerRoot the element holding the class header
     */
    public DesignClassHeader(final Element headerRoot) {
        super(headerRoot, "class");
    }

    /**
     * Returns the class major version
     * 
     * @return the major version number
     * @throws FesaException if the header has no valid version
     */
    public int getMajorVersion() throws FesaException {
        return getVersion().major;
    }

    /**
     * Returns the class minor version
     * 
     * @return the minor version number
     * @throws FesaException if the header has no valid version
     */
    public int getMinorVersion() throws FesaException {
        return getVersion().minor;
    }

    /**
     * Returns the class tiny version
     * 
     * @return the tiny version number
     * @throws FesaException if the header has no valid version
     */
    public int getTinyVersion() throws FesaException {
        return getVersion().tiny;
    }

    /**
     * Returns the device presence, from the <code>device-instance</code> child
     * 
     * @return the device presence or <code>null</code> if the header has none
     * @throws FesaException if the value is not a known device presence
     */
    public DevicePresence getDevicePresence() throws FesaException {
        final Element deviceInstance = getChild(DEVICE_INSTANCE_TAG);
        if (deviceInstance == null) {
            return null;
        }
        final String value = deviceInstance.getTextContent().trim();
        for (final DevicePresence presence : DevicePresence.values()) {
            if (presence.toString().equals(value)) {
                return presence;
            }
        }
        throw new FesaXmlException("Unknown " + DEVICE_INSTANCE_TAG + " value: " + value, deviceInstance);
    }

    /**
     * Returns the path of the class project, from the <code>path</code> child
     * 
     * @return the path, or an empty string if the header has none
     */
    public String getPath() {
        final Element path = getChild(PATH_TAG);
        return path == null ? "" : path.getTextContent().trim();
    }

    /**
     * Sets the path of the class project, adding the <code>path</code> child if needed
     * 
     * @param path the new path
     */
    public void setPath(final String path) {
        Element pathElement = getChild(PATH_TAG);
        if (pathElement == null) {
            pathElement = XmlUtils.createChildElement(getHeaderRoot(), PATH_TAG);
        }
        pathElement.setTextContent(path);
    }
}
