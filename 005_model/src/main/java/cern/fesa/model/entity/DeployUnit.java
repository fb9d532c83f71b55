package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class models the FESA deploy unit file, which is a file containing resources that are likely
 * to change often, such as ownership or includes.
 * 
 */
public class DeployUnit extends FesaEntity {

    /** The deploy unit XML tag */
    public static final String ROOT_TAG = "deploy-unit";

    /** The deploy unit implementation file extension XML tag */
    public static final String EXECUTABLE_TAG = "executable";

    /** The deploy unit implementation file extension attribute XML tag */
    public static final String MODE_ATTR_TAG = "extension";

    /** The deploy unit executable real time mode XML tag */
    public static final String RT_MODE_TAG = "rt";

    /** The deploy unit executable server mode XML tag */
    public static final String SERVER_MODE_TAG = "server";

    /** The deploy unit executable mixed mode XML tag */
    public static final String MIXED_MODE_TAG = "mixed";

    /** The deploy unit class XML tag */
    public static final String CLASS_TAG = "class";

    /** The deploy unit scheduler XML tag */
    public static final String SCHEDULER_TAG = "scheduler";

    /** The deploy unit concurrency layer XML tag */
    public static final String CONCURRENCY_LAYER_TAG = "concurrency-layer";

    /** The deploy unit scheduling unit XML tag */
    public static final String SCHEDULING_UNIT_TAG = "scheduling-unit";

    /** The deploy unit scheduling unit reference attribute XML tag */
    public static final String SCHEDULING_UNIT_REF_ATTR = "scheduling-unit-name-ref";

    /** The concurrency layer threading policy attribute XML tag */
    public static final String CONCURRENCY_LAYER_THREAD_POLICY_ATTR = "threading-policy";

    /** Maximum length for the deploy unit name */
    public static final int DU_NAME_MAX_LENGTH = 32;

    /** XPath query for the deploy unit ownership node */
    static final String XPATH_OWNERSHIP = "/" + ROOT_TAG + "/ownership";

    /** XPath query for the deploy unit information node */
    static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information";

    /** XPath query for the classes information node */
    static final String XPATH_CLASS = "/" + ROOT_TAG + "/" + CLASS_TAG;

    /** XPath query for the deploy unit executable node */
    static final String XPATH_EXECUTABLE = "/" + ROOT_TAG + "/" + EXECUTABLE_TAG + "/*";

    /** XPath query for the deploy unit concurrency layer node */
    static final String XPATH_CONCURRENCY_LAYER = "/" + ROOT_TAG + "/" + SCHEDULER_TAG + "/" + CONCURRENCY_LAYER_TAG;

    /** XPath query for the deploy unit scheduling unit node */
    static final String XPATH_SCHEDULING_UNIT = "/" + ROOT_TAG + "/" + SCHEDULER_TAG + "/" + CONCURRENCY_LAYER_TAG
            + "/" + SCHEDULING_UNIT_TAG;

    /** XPath query for the deploy unit included scheduling units */
    static final String XPATH_INCLUDED_SCHEDULING_UNIT = "/" + ROOT_TAG + "/include/class-scheduling-view/"
            + SCHEDULING_UNIT_TAG + "s/" + SCHEDULING_UNIT_TAG;

    /** XPath query for the deploy unit included client notifications */
    static final String XPATH_INCLUDED_CLIENT_NOTIFICATION = "/" + ROOT_TAG + "/include/class-scheduling-view/"
            + "prio-management/client-notifications/client-notification";

    /** XPath query for the deploy unit client notifications */
    static final String XPATH_CLIENT_NOTIFICATION = "/" + ROOT_TAG + "/" + "prio-management/classes/client-notifications/client-notification";

    /** Suffix for the deploy unit project name */
    public static final String DU_PROJECTNAME_SUFFIX = "_DU";

    /** Default concurrency layer name */
    private static final String DEFAULT_CL_NAME = "Default";

    /**
     * Enumeration that contains the concurrency layer's allowed threading policy values
     */
    public enum ThreadingPolicy implements AttributeValue {
        /**
         * Each constant carries the exact attribute text used in the XML, which is not the same as
         * the Java constant name.
         */
        SINGLE("single"), PER_DEVICE_GROUP("per-device-group");

        /** Internal threading policy value */
        private final String threadingPolicy;

        /**
         * Builds a new enumeration value with the specified internal value
         * 
         * @param threadingPolicy the threading policy value
         */
        private ThreadingPolicy(final String threadingPolicy) {
            this.threadingPolicy = threadingPolicy;
        }

        @Override
        public boolean equalsValue(final String otherThreadingPolicy) {
            // A null argument gives false rather than a NullPointerException. The match is
            // case-sensitive and against the XML text, so "per-device-group" matches
            // PER_DEVICE_GROUP but "PER_DEVICE_GROUP" does not.
            return (otherThreadingPolicy == null) ? false : threadingPolicy.equals(otherThreadingPolicy);
        }

        @Override
        public String toString() {
            // Returns the XML attribute text, not name(). addConcurrencyLayer writes this value
            // directly into the threading-policy attribute.
            return threadingPolicy;
        }
    }

    /**
     * Builds a new <code>DeployUnit</code> based on the specified XML documents
     * 
     * @param xmlDocument the deploy unit XML document
     * @throws FesaException if the deploy unit cannot be read
     */
    public DeployUnit(final Document xmlDocument) throws FesaException {
        super(xmlDocument);
    }

    @Override
    public Header getHeader() throws FesaException {
        // The header is rebuilt from the information element on every call. A missing element is
        // an error rather than null, so getName and the version accessors never see a null header.
        final Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot != null) {
            return new DeployUnitHeader(headerRoot);
        }
        else {
            throw new FesaXmlException("Could not extract deploy-unit information", xmlDocument);
        }
    }

    /**
     * Returns the XML nodes associated to the <code>class</code> tag in the configuration document
     * instance
     * 
     * @return a list of XML nodes associated to the document's classes
     * @throws FesaException if an internal error occurs
     */
    public List<Element> getClassElements() throws FesaException {
        return getElements(XPATH_CLASS);
    }

    /**
     * Returns the set of classes that are documented in the deploy unit
     * 
     * @return a set of classes headers
     * @throws FesaException if class headers cannot be retrieved
     */
    public List<DesignClassHeader> getClasses() throws FesaException {
        // Builds one header per class element, in the order the elements appear in the document.
        // The result is empty when the deploy unit lists no class.
        final List<Element> classNodes = getElements(XPATH_CLASS);
        final List<DesignClassHeader> classes = new ArrayList<>(classNodes.size());
        for (final Element e : classNodes) {
            classes.add(new DesignClassHeader(e));
        }
        return classes;
    }

    /**
     * Returns the class that is documented within the document instance
     * 
     * @param className the name of the class
     * @return the specified class header
     * @throws FesaException if not found or if class headers cannot be read
     */
    public DesignClassHeader getClassHeader(final String className) throws FesaException {
        final List<DesignClassHeader> classes = getClasses();
        for (final DesignClassHeader fesaClass : classes) {
            // Returns the first class whose name matches. A null or unknown name matches nothing
            // and ends in the exception below.
            if (fesaClass.getName().equals(className)) {
                return fesaClass;
            }
        }
        throw new FesaException("Class " + className + " not found in deploy-unit " + getName());
    }

    /**
     * Adds the specified class to the deploy unit file
     * 
     * @param classHeader the header of the class
     * @throws FesaException if the class cannot be added to the deploy unit
     */
    public void addClass(final DesignClassHeader classHeader) throws FesaException {
        // The ownership node is the anchor for the new class element. It is checked before any
        // element is created, so a document without it is left unchanged.
        final Node ownershipNode = getSingleNode(XPATH_OWNERSHIP);
        if (ownershipNode == null) {
            throw new FesaException("Could not add class to deploy unit");
        }

        final Element classElement = xmlDocument.createElement(CLASS_TAG);
        final Element classNameElement = xmlDocument.createElement("class-name");
        classNameElement.setTextContent(classHeader.getName());
        final Element classMajorElement = xmlDocument.createElement("class-major-version");
        classMajorElement.setTextContent(Integer.toString(classHeader.getMajorVersion()));
        final Element classMinorElement = xmlDocument.createElement("class-minor-version");
        classMinorElement.setTextContent(Integer.toString(classHeader.getMinorVersion()));
        final Element classTinyElement = xmlDocument.createElement("class-tiny-version");
        classTinyElement.setTextContent(Integer.toString(classHeader.getTinyVersion()));
        final Element classDeviceElement = xmlDocument.createElement("device-instance");
        DesignClassHeader.DevicePresence devicePresence = classHeader.getDevicePresence();
        // A class header without a device presence falls back to REQUIRED, so the device-instance
        // element always gets a value.
        if (devicePresence == null) {
            devicePresence = DesignClassHeader.DevicePresence.REQUIRED;
        }
        classDeviceElement.setTextContent(devicePresence.toString());

        // The children are appended in a fixed order: name, then major, minor and tiny version,
        // then device-instance.
        classElement.appendChild(classNameElement);
        classElement.appendChild(classMajorElement);
        classElement.appendChild(classMinorElement);
        classElement.appendChild(classTinyElement);
        classElement.appendChild(classDeviceElement);

        XmlUtils.insertAfter(classElement, ownershipNode);

    }

    /**
     * Removes all occurrences of class with the specified name in the document
     * 
     * @param className the name of the class to remove
     * @return <code>true</code> if the class has been removed, <code>false</code> otherwise
     * @throws FesaException if the class cannot be removed
     */
    public boolean removeClass(final String className) throws FesaException {
        final List<DesignClassHeader> classes = getClasses();
        for (final DesignClassHeader fesaClass : classes) {
            if (fesaClass.getName().equals(className)) {
                // Class elements are direct children of the root, as XPATH_CLASS requires, so they
                // are removed from the document element.
                xmlDocument.getDocumentElement().removeChild(fesaClass.getHeaderRoot());
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all occurrences of class with name "class-name" in the document
     * 
     * @return <code>true</code> if the class has been removed, <code>false</code> otherwise
     * @throws FesaException if the class cannot be removed
     */
    public boolean removeDefaultClass() throws FesaException {
        // "class-name" is the default class name
        return removeClass("class-name");
    }

    /**
     * Removes default class and adds the specified class to the deploy unit file
     * 
     * @param classHeader the header of the class
     * @throws FesaException if the class cannot be replaced
     */
    public void replaceDefaultClass(final DesignClassHeader classHeader) throws FesaException {
        // The removal runs first. If addClass then throws because there is no ownership node, the
        // default class is already gone.
        this.removeDefaultClass();
        this.addClass(classHeader);
    }

    /**
     * Returns the list of executable extensions declared for the deploy unit
     * 
     * @return the list of executable extensions (rt, server, etc.)
     * @throws FesaException if the execution mode cannot be extracted
     */
    public List<String> getExecutables() throws FesaException {
        // Returns element names, not attribute values. For example,
        // <executable><rt/><server/></executable> gives ["rt", "server"].
        return getTagNames(XPATH_EXECUTABLE);
    }

    /**
     * Returns the list of included scheduling units
     * 
     * @return the list of included scheduling units
     * @throws FesaException if the list of included scheduling units cannot be extracted
     */
    public List<Element> getIncludedSchedulingUnitElements() throws FesaException {
        return getElements(XPATH_INCLUDED_SCHEDULING_UNIT);
    }

    /**
     * Returns the list of included client notifications
     * 
     * @return the list of included client notifications
     * @throws FesaException if the list of included client notifications cannot be extracted
     */
    public List<Element> getIncludedClientNotificationElements() throws FesaException {
        return getElements(XPATH_INCLUDED_CLIENT_NOTIFICATION);
    }

    /**
     * Returns the list of client notifications
     * 
     * @return the list of client notifications
     * @throws FesaException if the list of client notifications cannot be extracted
     */
    public List<Element> getClientNotificationElements() throws FesaException {
        return getElements(XPATH_CLIENT_NOTIFICATION);
    }

    /**
     * Returns the list of declared concurrency layer elements
     * 
     * @return the list of concurrency layer XML elements
     * @throws FesaException if the concurrency layer elements cannot be read
     */
    public List<Element> getConcurrencyLayerElements() throws FesaException {
        return getElements(XPATH_CONCURRENCY_LAYER);
    }

    /**
     * Returns the concurrency layer XML element that matches the specified name
     * 
     * @param name the name of the concurrency layer
     * @return the concurrency layer element that matches the specified name or <code>null</code>
     * @throws FesaException if the concurrency layer list cannot be read
     */
    public Element getConcurrencyLayerByName(final String name) throws FesaException {
        for (final Element e : getConcurrencyLayerElements()) {
            if (e.getAttribute(NAME_ATTR).equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds a concurrency layer with the default name to the deploy unit document
     * 
     * @param schedulingUnits the scheduling units associated to the concurrency layer
     * @throws FesaException if the concurrency layer cannot be added to the document
     */
    public void addConcurrencyLayer(final Set<String> schedulingUnits) throws FesaException {

        // At least one class element is required. With none, classes.get(-1) throws
        // IndexOutOfBoundsException before the document is touched.
        final Node root = getSingleNode(ROOT_TAG);
        final List<Element> classes = getElements(DeployUnit.XPATH_CLASS);
        final Element lastClass = classes.get(classes.size() - 1);

        final Node scheduler = XmlUtils.createChildElement(root, SCHEDULER_TAG);
        // The new scheduler element is placed after the last declared class element.
        XmlUtils.insertAfter(scheduler, lastClass);

        final Node concurrencyLayer = XmlUtils.createChildElement(scheduler, CONCURRENCY_LAYER_TAG);
        ((Element) concurrencyLayer).setAttribute(NAME_ATTR, DEFAULT_CL_NAME);
        ((Element) concurrencyLayer).setAttribute(CONCURRENCY_LAYER_THREAD_POLICY_ATTR, ThreadingPolicy.SINGLE.toString());
        // The single layer is always named "Default" with the "single" threading policy.
        scheduler.appendChild(concurrencyLayer);

        // An empty set leaves a concurrency layer with no scheduling units.
        for (final String schedulingUnit : schedulingUnits) {
            // Each reference is qualified with the first class's name. For example, class
            // "MyClass" and unit "Acq" give "MyClass::Acq". getClasses is re-read from the
            // document on every iteration.
            final Node schedulingUnitNode = XmlUtils.createChildElement(concurrencyLayer, SCHEDULING_UNIT_TAG);
            ((Element) schedulingUnitNode).setAttribute(SCHEDULING_UNIT_REF_ATTR, getClasses().get(0).getName() + "::" + schedulingUnit);
            concurrencyLayer.appendChild(schedulingUnitNode);
        }

        // An executable child must already exist. Without one, getSingleNode returns null and
        // getParentNode throws a NullPointerException after the scheduler has already been
        // inserted.
        final Node executable = getSingleNode(DeployUnit.XPATH_EXECUTABLE).getParentNode();
        final List<Element> executableNodes = getElements(DeployUnit.XPATH_EXECUTABLE);
        // Every existing mode (rt, server, mixed) is removed, so the only mode left is the mixed
        // one created below.
        for (final Element executableNode : executableNodes) {
            executable.removeChild(executableNode);
        }

        final Node mixed = XmlUtils.createChildElement(executable, MIXED_MODE_TAG);
        ((Element) mixed).setAttribute(MODE_ATTR_TAG, "_M");
        executable.appendChild(mixed);

    }

}
