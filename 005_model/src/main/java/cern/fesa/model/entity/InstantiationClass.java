package cern.fesa.model.entity;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.entity.header.InstantiationClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class models the FESA instantiation file, which is a file containing configurable data. If
 * this file contains invalid values or does not match the corresponding <b>design</b> class files,
 * the class will not be instantiated at server startup.
 * 
 */
public class InstantiationClass extends FesaEntity {

    /** The instantiation unit XML tag */
    public static final String ROOT_TAG = "instantiation-unit";

    /** The idref attribute used in xml config files */
    public static final String ID_REF_ATTR = "idref";

    /** The ID attribute used in xml config files for devices */
    public static final String DEVICE_ID_ATTR = "ID";

    /** The timing domain tag used in xml config files */
    public static final String TIMING_DOMAIN_TAG = "timingDomain";

    /** The accelerator tag used in xml config files for the timing domain */
    public static final String ACCELERATOR_TAG = "accelerator";

    /** The acceleratorZone tag used in xml config files for the timing domain */
    public static final String ACCELERATOR_ZONE_TAG = "acceleratorZone";

    /** The timing domain data tag used in xml config files */
    public static final String TIMING_DOMAIN_DATA_TAG = "timing-domain-data";

    /** The timing field xsd type used in schema file definition */
    public static final String TIMING_FIELD_XSD_TYPE = "TimingFieldNameType";

    /** The instantiation unit fec name XML tag */
    public static final String XPATH_FEC_NAME = "/" + ROOT_TAG + "/information/fec-name";

    /** The instantiation unit deploy unit name XML tag */
    public static final String XPATH_DU_NAME = "/" + ROOT_TAG + "/information/deploy-unit-name";

    /** The instantiation unit deploy unit version XML tag */
    public static final String XPATH_DU_VERSION = "/" + ROOT_TAG + "/information/deploy-unit-version";

    /** The instantiation unit information XML tag */
    public static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information";

    /** The instantiation unit classes XML tag */
    public static final String XPATH_CLASSES = "/" + ROOT_TAG + "/classes";

    /** The instantiation unit server name XML tag */
    public static final String XPATH_SERVER_NAME = "/" + ROOT_TAG + "/information/server-name";

    /** The instantiation unit timestamp XML tag */
    public static final String XPATH_TIMESTAMP = "/" + ROOT_TAG + "/information/timestamp";

    /** The instantiation unit prio management XML tag */
    public static final String XPATH_PRIO_MANAGEMENT_CLASS = "/" + ROOT_TAG + "/prio-management/" + "classes";

    /** The instantiation unit timing domain XML tag */
    public static final String XPATH_TIMING_DOMAIN = "/" + ROOT_TAG + "/classes/*/*/configuration/"
            + TIMING_DOMAIN_TAG;

    /** The device instance xml tag */
    public static final String DEVICE_INSTANCE_TAG = "device-instance";

    /** The global instance xml tag */
    public static final String GLOBAL_DEVICE_TAG = "global-instance";

    /** Template of Xpath Query to get a device instance with a specific name */
    public static final String XPATH_DEVICE_PATTERN = "/" + ROOT_TAG + "/classes/*/" + DEVICE_INSTANCE_TAG
            + "[@" + NAME_ATTR + "='%s']";

    /** Template of Xpath Query to get a global instance with a specific name */
    public static final String XPATH_GLOBAL_DEVICE_PATTERN = "/" + ROOT_TAG + "/classes/*/" + GLOBAL_DEVICE_TAG
            + "[@" + NAME_ATTR + "='%s']";

    /** Xpath Query to get any device instance */
    public static final String XPATH_DEVICES = "/" + ROOT_TAG + "/classes/*/" + DEVICE_INSTANCE_TAG;

    /** Xpath Query to get any global instance */
    public static final String XPATH_GLOBAL_DEVICES = "/" + ROOT_TAG + "/classes/*/" + GLOBAL_DEVICE_TAG;

    /** Xpath Query to get any device instance or global instance */
    public static final String XPATH_ALL_DEVICES = "/" + ROOT_TAG + "/classes/*/" + DEVICE_INSTANCE_TAG + "|"
            + "/" + ROOT_TAG + "/classes/*/" + GLOBAL_DEVICE_TAG;

    /** The client notification threads XML tag */
    public static final String CLIENT_NOTIFICATION_THREADS_TAG = "client-notification-threads";

    /**
     * Builds a new instantiation class based on the given XML document
     * 
     * @param xmlDocument the document associated to the instantiation class
     */
    public InstantiationClass(final Document xmlDocument) {
        // Unlike DeployUnit, nothing here throws FesaException. A missing information element only
        // shows up when getHeader is called.
        super(xmlDocument);
    }

    @Override
    public Header getHeader() throws FesaException {
        // The header is rebuilt from the information element on every call. If that element is
        // missing, the result is an error rather than null.
        final Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot != null) {
            return new InstantiationClassHeader(headerRoot);
        }
        else {
            throw new FesaXmlException("Could not extract instantiation class informations", xmlDocument);
        }
    }

    /**
     * Returns the FEC name
     * 
     * @return the FEC name
     * @throws FesaException if the FEC name cannot be retrieved
     */
    public String getFecName() throws FesaException {
        final Node node = getSingleNode(XPATH_FEC_NAME);
        if (node != null) {
            // getTextContent returns all descendant text as is, so surrounding whitespace or
            // newlines in the file are kept in the returned name.
            return node.getTextContent();
        }
        else {
            throw new FesaException("Could not find fec-name node");
        }
    }

    /**
     * Returns the deploy unit name
     * 
     * @return the deploy unit name
     * @throws FesaException if the deploy unit name cannot be retrieved
     */
    public String getDeployUnitName() throws FesaException {
        // A missing node is an error, not null. The same rule applies to fec-name,
        // deploy-unit-version and server-name.
        final Node node = getSingleNode(XPATH_DU_NAME);
        if (node != null) {
            return node.getTextContent();
        }
        else {
            throw new FesaException("Could not find deploy-unit-name node");
        }
    }

    /**
     * Returns the deploy unit version
     * 
     * @return the deploy unit version
     * @throws FesaException if the deploy unit version cannot be retrieved
     */
    public Version getDeployUnitVersion() throws FesaException {
        final Node node = getSingleNode(XPATH_DU_VERSION);
        if (node != null) {
            // The raw text, including any surrounding whitespace, is handed to Version for
            // parsing.
            return new Version(node.getTextContent());
        }
        else {
            throw new FesaException("Could not find deploy-unit-version node");
        }
    }

    /**
     * Returns the server name
     * 
     * @return the server name
     * @throws FesaException if the server name cannot be retrieved
     */
    public String getServerName() throws FesaException {
        final Node node = getSingleNode(XPATH_SERVER_NAME);
        if (node != null) {
            return node.getTextContent();
        }
        else {
            throw new FesaException("Could not find server-name node");
        }
    }

    /**
     * Returns the names of the classes that are documented in the instantiation
     * 
     * @return the instantiated classes names
     * @throws FesaException if class names cannot be found
     */
    public List<String> getClassNames() throws FesaException {
        // Each child of classes is named after its class. For example,
        // <classes><MyClass>…</MyClass></classes> gives ["MyClass"].
        return getTagNames(XPATH_CLASSES + "/*");
    }

    /**
     * Sets the specified deploy unit name
     * 
     * @param deployUnitName the deploy unit name
     * @throws FesaException if the deploy unit name cannot be set
     */
    public void setDeployUnitName(final String deployUnitName) throws FesaException {
        final Node node = getSingleNode(XPATH_DU_NAME);
        if (node != null) {
            // The node must already exist; the setters below never create missing information
            // elements.
            XmlUtils.setNodeValue(node, deployUnitName);
        }
        else {
            throw new FesaException("Could not set instance's deploy-unit name");
        }
    }

    /**
     * Sets the specified FEC name
     * 
     * @param fecName the fec name
     * @throws FesaException if the fec name cannot be set
     */
    public void setFecName(final String fecName) throws FesaException {
        final Node node = getSingleNode(XPATH_FEC_NAME);
        if (node != null) {
            XmlUtils.setNodeValue(node, fecName);
        }
        else {
            throw new FesaException("Could not set instance FEC name");
        }
    }

    /**
     * Sets the specified server name
     * 
     * @param serverName the server name
     * @throws FesaException if the server name cannot be set
     */
    public void setServerName(final String serverName) throws FesaException {
        final Node node = getSingleNode(XPATH_SERVER_NAME);
        if (node != null) {
            XmlUtils.setNodeValue(node, serverName);
        }
        else {
            throw new FesaException("Could not set instance server name");
        }
    }

    /**
     * Sets the specified timestamp
     * 
     * @param timestamp the new instantiation timestamp
     * @throws FesaException if the timestamp cannot be set
     */
    public void setTimestamp(final String timestamp) throws FesaException {
        final Node node = getSingleNode(XPATH_TIMESTAMP);
        if (node != null) {
            XmlUtils.setNodeValue(node, timestamp);
        }
        else {
            // The timestamp is passed through as given. Its format is not checked here.
            throw new FesaException("Could not set instance timestamp " + timestamp);
        }
    }

    /**
     * Sets the name of the only global instance element of the specified class
     * 
     * @param className the class name
     * @param globalDeviceName the name of the global device instance
     * @throws FesaException if no global instance was found for the specified class
     */
    public void setClassGlobalDeviceName(final String className, final String globalDeviceName) throws FesaException {
        // className becomes an XPath step, so it must equal the class element's tag name exactly.
        final Element globalDevice = getSingleElement(XPATH_CLASSES + "/" + className + "/" + GLOBAL_DEVICE_TAG);
        if (globalDevice != null) {
            globalDevice.setAttribute(NAME_ATTR, globalDeviceName);
        }
        else {
            throw new FesaException("Could not set global device name for class " + className);
        }
    }

    /**
     * Returns the {@link Element} corresponding to the specified device instance tag.
     * 
     * @param deviceName the name of a device instance tag
     * @return the {@link Element} of the given device instance tag
     * @throws FesaException if getting the device instance tag failed
     */
    public Element getDeviceInstanceElement(final String deviceName) throws FesaException {
        final String xPathQuery = String.format(XPATH_DEVICE_PATTERN, deviceName);
        return getSingleElement(xPathQuery);
    }

    /**
     * Returns all {@link Element}s corresponding to the device instance tags of the specified FESA
     * class.
     * 
     * @param className If not null or not empty, the {@link Element}s are returned for the
     *            specified class, else the {@link Element}s are returned for all device instances
     *            of all classes
     * @return A list of {@link Element}s of the given class' device instances
     * @throws FesaException if getting one of the device instance tags failed
     */
    public List<Element> getDeviceInstanceElements(final String className) throws FesaException {
        String xPathQuery = null;
        // Null and empty are treated the same and select device instances of every class.
        if (className == null || className.isEmpty()) {
            xPathQuery = XPATH_DEVICES;
        }
        else {
            xPathQuery = XPATH_CLASSES + "/" + className + "/" + DEVICE_INSTANCE_TAG;
        }
        return getElements(xPathQuery);
    }

    /**
     * Returns the {@link Element} corresponding to the FEC name tag.
     * 
     * @return The {@link Element} corresponding to the FEC name tag.
     * @throws FesaException if getting the FEC name tag failed
     */
    public Element getFECNameElement() throws FesaException {
        return getSingleElement(XPATH_FEC_NAME);
    }

    /**
     * Returns an {@link Element} corresponding to the specified global instance tag.
     * 
     * @param globalDeviceName the name of a global instance tag
     * @return the {@link Element} corresponding to the specified global instance tag
     * @throws FesaException if getting the global instance tag failed
     */
    public Element getGlobalInstanceElement(final String globalDeviceName) throws FesaException {
        // The same quoting rule applies as for device instances. The name must not contain a
        // single quote.
        final String xPathQuery = String.format(XPATH_GLOBAL_DEVICE_PATTERN, globalDeviceName);
        return getSingleElement(xPathQuery);
    }

    /**
     * Returns all {@link Element}s corresponding to the global instance tags of all classes.
     * 
     * @return A list of {@link Element}s of the global instances
     * @throws FesaException if getting one of the global instance tags failed
     */
    public List<Element> getGlobalInstanceElements() throws FesaException {
        return getElements(XPATH_GLOBAL_DEVICES);
    }

    /**
     * Returns the {@link Element} corresponding to the specified device instance or global
     * instance tag.
     * 
     * @param deviceName the name of a global instance or device instance tag
     * @return the {@link Element} of the given global instance or device instance tag
     * @throws FesaException if getting the global instance or device instance tag failed
     */
    public Element getAnyDeviceElement(final String deviceName) throws FesaException {
        // Device instances are searched first, so a device instance wins over a global instance
        // with the same name. The result is null when neither exists.
        Element result = getDeviceInstanceElement(deviceName);
        if (result == null) {
            result = getGlobalInstanceElement(deviceName);
        }
        return result;
    }

    /**
     * Returns the {@link Element}s corresponding to all global instances and device instances of
     * all classes.
     * 
     * @return a list of {@link Element}s corresponding to all global instances and device
     *         instances of all classes
     * @throws FesaException if getting the global instance or device instance tags failed
     */
    public List<Element> getAllDeviceElements() throws FesaException {
        // The union selects both device and global instances of every class in a single query.
        return getElements(XPATH_ALL_DEVICES);
    }

    /**
     * Returns all {@link Element}s below the client notification threads tags.
     * 
     * @param className If not null or not empty, the {@link Element}s are returned for the
     *            specified FESA class, else the {@link Element}s are returned for all classes
     * @return a list of {@link Element}s below the client notification threads tags
     * @throws FesaException if getting the client notification threads tags failed
     */
    public List<Element> getClientNotificationThreadsElements(final String className) throws FesaException {
        String xPathQuery = null;
        if (className == null || className.isEmpty()) {
            // The "*" step stands for any class element, so threads of all classes are returned
            // together.
            xPathQuery = XPATH_PRIO_MANAGEMENT_CLASS + "/*/" + CLIENT_NOTIFICATION_THREADS_TAG + "/*";
        }
        else {
            // className is used as an element name under prio-management/classes and must match it
            // exactly.
            xPathQuery = XPATH_PRIO_MANAGEMENT_CLASS + "/" + className + "/" + CLIENT_NOTIFICATION_THREADS_TAG + "/*";
        }
        return getElements(xPathQuery);
    }

    /**
     * Returns all {@link Element}s corresponding to all timing domain tags.
     * 
     * @return all {@link Element}s corresponding to all timing domain tags
     * @throws FesaException if getting the timing domain tags failed
     */
    public List<Element> getTimingDomainElements() throws FesaException {
        // Matches timingDomain under any instance's configuration. For example,
        // classes/MyClass/device-instance/configuration/timingDomain matches, for global instances
        // as well.
        return getElements(XPATH_TIMING_DOMAIN);
    }
}
