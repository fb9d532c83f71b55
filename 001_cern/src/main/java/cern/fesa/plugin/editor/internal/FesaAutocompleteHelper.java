package cern.fesa.plugin.editor.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.SchemaHelper;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Auto completion helper for FESA XML documents.
 */
public class FesaAutocompleteHelper {
    /**
     * Class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaAutocompleteHelper.class);

    /**
     * Tag and attribute ending for reference values.
     */
    public static final String REF_MATCHER = ".*-ref";

    /**
     * Names of tags referring to other classes.
     */
    public static final String CLASS_REF_MATCHER = "association|composition|inheritance|class";

    /**
     * Names of tags whose content refers to device configuration.
     */
    public static final String DEVICE_CONF_MATCHER = "accelerator|acceleratorZone|timingDomain";

    /**
     * Checks whether the provided element or attribute name is a key reference.
     * 
     * @param elementTag
     *            name of the element
     * @param attrName
     *            attribute name
     * @return true if is a key reference
     */
    public static boolean isKeyReference(String elementTag, String attrName) {
        // String.matches must match the whole name, so "property-ref" is a reference while "ref"
        // and "refs" are not.
        if (elementTag.matches(REF_MATCHER) || attrName.matches(REF_MATCHER)) {
            return true;
        }
        return false;
    }

    /**
     * Gets the possible reference element for the given XML node element.
     * 
     * @param element
     *            element to be analyzed
     * @return list of reference elements
     * @throws FesaException
     *             if an error occurred during the creation of the FESA entity
     */
    public static List<Element> getPossibleRefElements(Element element) throws FesaException {
        Document xmlDoc = element.getOwnerDocument();
        List<Element> definitionElements = getAncestorElements(element);
        for (Element defElem : definitionElements) {
            List<XSDIdentityConstraintDefinition> constraints = SchemaHelper.findIdentityConstraints(defElem);
            for (XSDIdentityConstraintDefinition c : constraints) {
                try {
                    XSDIdentityConstraintDefinition key = c.getReferencedKey();
                    // Only keyref constraints count: the constraint must reference a key, and its
                    // selector, evaluated from the ancestor that declares it, must reach this very
                    // element.
                    if (key != null && XmlUtils.elementMatchXPath(null, defElem, c.getSelector().getValue(), element)) {
                        String keySelector = key.getSelector().getValue();
                        FesaEntity entity = FesaEntityFactory.newFesaEntity(xmlDoc);
                        // get possible the elements in the doc
                        List<Element> possibleElements = entity.getElements(defElem, keySelector);
                        // The fallback runs only when the document as loaded yields nothing. It
                        // rebuilds the document from its serialized form through
                        // XmlUtils.buildXIncludeDocument and locates the declaring ancestor again
                        // by its XPath, since DOM nodes of the original document do not belong to
                        // the rebuilt one.
                        if (possibleElements.isEmpty()) {
                            // Used as fallback with XIncluded doc
                            String docStr = XmlUtils.nodeToString(xmlDoc.getDocumentElement());
                            entity = FesaEntityFactory.newFesaEntity(XmlUtils.buildXIncludeDocument(docStr));
                            possibleElements = entity.getElements(XmlUtils.xPathFromNode(defElem) + "/" + keySelector);
                        }
                        // The first matching constraint decides the result, even if both lookups
                        // came back empty. Later constraints and further ancestors are never
                        // tried.
                        return possibleElements;
                    }
                } catch (Exception e) {
                    LOGGER.error("Could not query document for auto-completion: {}", e.getMessage());
                }
            }
        }
        // This is reached only when no ancestor declares a matching keyref.
        return Collections.emptyList();
    }

    /**
     * Return the set of possible reference values for the
     * given element.
     * 
     * @param element
     *            element to be analyzed
     * @return a collection of possible reference values
     */
    public static SortedSet<String> getPossibleRefValues(Element element) throws FesaException {
        Document xmlDoc = element.getOwnerDocument();
        List<Element> definitionElements = getAncestorElements(element);
        SortedSet<String> values = new TreeSet<String>();
        // logical-event - subscribed-property-ref - class properties
        if (element.getTagName().equals("logical-event") && element.hasAttribute("subscribed-property-ref")) {
            return getAssociatedClassProps(xmlDoc);
        }
        for (Element defElem : definitionElements) {
            List<XSDIdentityConstraintDefinition> constraints = SchemaHelper.findIdentityConstraints(defElem);
            for (XSDIdentityConstraintDefinition c : constraints) {
                try {
                    XSDIdentityConstraintDefinition key = c.getReferencedKey();
                    if (key != null && XmlUtils.elementMatchXPath(null, defElem, c.getSelector().getValue(), element)) {
                        String keySelector = key.getSelector().getValue();
                        FesaEntity entity = FesaEntityFactory.newFesaEntity(xmlDoc);
                        // get possible referenced elements
                        List<Element> possibleElements = entity.getElements(defElem, keySelector);
                        // Unlike getPossibleRefElements, the XInclude-resolved document is always
                        // queried here and its matches are added to those from the loaded
                        // document. Names found in both collapse into one entry of the sorted set.
                        String docStr = XmlUtils.nodeToString(xmlDoc.getDocumentElement());
                        if (docStr != null) {
                            // Used as fallback with xIncluded doc
                            entity = FesaEntityFactory.newFesaEntity(XmlUtils.buildXIncludeDocument(docStr));
                            Element referenceElement = entity.getSingleElement(XmlUtils.xPathFromNode(defElem));
                            if (possibleElements.isEmpty()) {
                                possibleElements = entity.getElements(referenceElement, keySelector);
                            } else {
                                possibleElements.addAll(entity.getElements(referenceElement, keySelector));
                            }
                        }
                        // get possible reference names
                        String keyAttr = key.getFields().get(0).getValue().substring(1);
                        for (Element possibleElement : possibleElements) {
                            // DOM getAttribute returns an empty string when the attribute is
                            // absent, so such elements add "" to the set.
                            values.add(possibleElement.getAttribute(keyAttr));
                        }
                        // This leaves only the constraint loop. The remaining ancestors are still
                        // searched, and their values are merged into the same set.
                        break;
                    }
                } catch (Exception e) {
                    LOGGER.error("Could not query document for auto-completion: {}", e.getMessage());
                }
            }
        }
        return values;
    }

    /**
     * Check if an element is a class reference.
     * 
     * @param element
     *            to test
     * @return true if element is a class reference
     */
    public static boolean isClassReference(Element element) {
        Node parent = element.getParentNode();
        if (parent instanceof Element) {
            String tag = ((Element) parent).getTagName();
            // The test is on the parent's tag. String.matches needs a whole-name match, so a
            // parent tagged "class-name" does not count as "class".
            return tag.matches(CLASS_REF_MATCHER);
        }
        return false;
    }

    /**
     * Retrieve list of possible class names among workspace projects and released classes.
     * 
     * @return list of possible class names
     */
    public static List<String> getPossibleClassNames() {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        List<String> values = ClassProjectLocator.getLocalClassNames(workspaceRoot.getLocation().toFile());
        // Local workspace classes come first and released classes follow. The list is not
        // deduplicated.
        values.addAll(ClassProjectLocator.getReleasedClassNames());
        return values;
    }

    /**
     * Return the set of possible class header values for the
     * given element.
     * 
     * @param element
     *            element to be analyzed
     * @return correct collection of values
     * @throws FesaException
     *             if an error occurs during the creation of the FESA entity.
     */
    public static Collection<String> getPossibleDesignClassHeaderValues(Element element) throws FesaException {
        String tag = element.getTagName();
        // The header is read from the parent element, which holds the sibling name and version
        // tags that narrow the choices below.
        DesignClassHeader header = new DesignClassHeader((Element) element.getParentNode());
        if (tag.equals("class-name")) {
            return getPossibleClassNames();
        } else if (tag.equals("class-major-version")) {
            // The major versions depend only on the class name. Minor versions also need the
            // selected major, and tiny versions need both major and minor.
            return getPossibleMajorVersions(header.getName());
        } else if (tag.equals("class-minor-version")) {
            return getPossibleMinorVersions(header.getName(), header.getMajorVersion());
        } else if (tag.equals("class-tiny-version")) {
            return getPossibleTinyVersions(header.getName(), header.getMajorVersion(), header.getMinorVersion());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Return the possible major version values for the given class.
     * 
     * @param className
     *            selected class name
     * @return found set of possible values
     */
    private static SortedSet<String> getPossibleMajorVersions(String className) {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        List<Version> versions = ClassProjectLocator.getClassVersions(workspaceRoot.getLocation().toFile(), className);
        // The values are sorted as strings, not as numbers: majors 2 and 10 come out as "10", "2".
        SortedSet<String> values = new TreeSet<String>();
        for (Version v : versions) {
            values.add(Integer.toString(v.major));
        }
        return values;
    }

    /**
     * Return the possible minor version values for the given class header.
     * 
     * @param className
     *            selected class name
     * @param major
     *            selected major version
     * @return found set of possible values
     */
    private static SortedSet<String> getPossibleMinorVersions(String className, int major) {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        List<Version> versions = ClassProjectLocator.getClassVersions(workspaceRoot.getLocation().toFile(), className);
        SortedSet<String> values = new TreeSet<String>();
        for (Version v : versions) {
            if (v.major == major) {
                values.add(Integer.toString(v.minor));
            }
        }
        return values;
    }

    /**
     * Return the possible tiny version values for the selected class header.
     * 
     * @param className
     *            selected class name
     * @param major
     *            selected major version
     * @param minor
     *            selected minor version
     * @return found set of possible values
     */
    private static SortedSet<String> getPossibleTinyVersions(String className, int major, int minor) {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        List<Version> versions = ClassProjectLocator.getClassVersions(workspaceRoot.getLocation().toFile(), className);
        SortedSet<String> values = new TreeSet<String>();
        for (Version v : versions) {
            if (v.major == major && v.minor == minor) {
                values.add(Integer.toString(v.tiny));
            }
        }
        return values;
    }

    /**
     * Checks whether the provided element has device configuration value.
     * 
     * @param element
     *            to test
     * @return true if is a device configuration element
     */
    public static boolean isDeviceConfiguration(Element element) {
        // Only the exact tags listed in DEVICE_CONF_MATCHER qualify, because matches needs the
        // whole tag name.
        return element.getTagName().matches(DEVICE_CONF_MATCHER);
    }

    /**
     * Retrieve possible device configuration values for the given element.
     * 
     * @param element
     *            element to be analyzed
     * @return found collection of possible values
     */
    public static SortedSet<String> getPossibleDeviceConfigurationValues(Element element) {
        String elementTag = element.getTagName();
        try {
            DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);
            InstantiationClass instance = new InstantiationClass(element.getOwnerDocument());
            // Each value is narrowed by the value attribute of its sibling: timing domains by the
            // accelerator, accelerators by the timing domain, and zones by both.
            if (elementTag.equals("timingDomain")) {
                Element acceleratorElement = instance.getSingleElement(element, "../accelerator");
                String accelerator = acceleratorElement.getAttribute("value");
                return devConf.getTimingDomains(accelerator);
            } else if (elementTag.equals("accelerator")) {
                Element timingDomainElement = instance.getSingleElement(element, "../timingDomain");
                String timingDomain = timingDomainElement.getAttribute("value");
                return devConf.getAccelerators(timingDomain);
            } else if (elementTag.equals("acceleratorZone")) {
                Element timingDomainElement = instance.getSingleElement(element, "../timingDomain");
                String timingDomain = timingDomainElement.getAttribute("value");
                Element acceleratorElement = instance.getSingleElement(element, "../accelerator");
                String accelerator = acceleratorElement.getAttribute("value");
                return devConf.getAcceleratorZones(accelerator, timingDomain);
            }
        } catch (Exception e) {
            LOGGER.error("Could not provide auto-completion for {}: {}", elementTag, e.getMessage());
        }
        return new TreeSet<String>();
    }

    /**
     * Gets all the ancestor elements of the given XML node,
     * up to the owning Document.
     * 
     * @param node
     *            current XML node
     * @return correct list of ancestor elements
     */
    private static List<Element> getAncestorElements(Node node) {
        Node parent = node.getParentNode();
        List<Element> parentElements = new ArrayList<Element>();
        // Ancestors are collected nearest first, so the closest declaring ancestor is tried first.
        // Non-element nodes on the way are skipped.
        while (!(parent instanceof Document)) {
            if (parent instanceof Element) {
                parentElements.add((Element) parent);
            }
            parent = parent.getParentNode();
        }
        return parentElements;
    }

    /**
     * Return if the selected element is a value-item reference.
     * 
     * @param element
     *            element to check
     * @return true if the selected element is a value-item reference
     */
    public static boolean isValueItemReference(Element element) {
        // Both conditions are needed: a value-item without the name reference attribute is not a
        // reference.
        if (element.getTagName().matches("value-item") && element.hasAttribute("value-item-name-ref")) {
            return true;
        }
        return false;
    }

    /**
     * Checks the Timing Field name element.
     * 
     * @param element
     *            instance to be checked.
     * @return true if element is a TimingField.
     */
    public static boolean isTimingField(Element element) {
        String tagName = element.getTagName();
        // Only "value" elements go on to the schema type check.
        if (tagName != null && tagName.equals("value")) {
            return SchemaHelper.isElementOfXSDType(element, "TimingFieldNameType");
        }
        return false;
    }

    /**
     * Return the possible value-item values for the selected Subset Property.
     * 
     * @param element
     *            selected element
     * @return found collection of possible value-item
     */
    public static SortedSet<String> getPossibleValueItemNameForSubsetProperty(Element element) {
        String elementTag = element.getTagName();
        try {
            // Tags other than value-item get an empty set.
            if (elementTag.equals("value-item")) {
                DesignClass design = new DesignClass(element.getOwnerDocument());
                // Property element owning the value-item
                Node property = element.getParentNode().getParentNode();
                NamedNodeMap attributes = property.getAttributes();
                Node propertyNameNode = attributes.getNamedItem("property-name-ref");
                String propertyName = propertyNameNode.getNodeValue();
                // Search the value-items of the referenced property
                List<Element> valueItems = design.getElements("/equipment-model/interface/*/*/*[@name='" + propertyName + "']/value-item");
                SortedSet<String> set = new TreeSet<String>();
                for (Element e : valueItems) {
                    String name = e.getAttribute("name");
                    set.add(name);
                }
                return set;
            }
        } catch (Exception e) {
            LOGGER.error("Could not provide auto-completion for {}: {}", elementTag, e.getMessage());
        }
        return new TreeSet<String>();
    }

    /**
     * Retrieve possible timing field values for the given element.
     * 
     * @param element
     *            element to be analyzed
     * @return found collection of possible values.
     */
    public static SortedSet<String> getPossibleTimingFieldValues(Element element) {
        Element timingDomainData = XmlUtils.findParentElement(element, "timing-domain-data");
        String timingDomain = null;
        if (timingDomainData != null) {
            // DOM getAttribute gives "" when name is absent, and the check below treats that the
            // same as having no enclosing timing-domain-data.
            timingDomain = timingDomainData.getAttribute("name");
        }
        // Without a timing domain name the configuration service is never queried.
        if (timingDomain != null && !timingDomain.isEmpty()) {
            DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);
            return devConf.getTimingFields(timingDomain);
        } else {
            return new TreeSet<String>();
        }
    }

    /**
     * Retrieve the properties of the classes associated with the given design document.
     * 
     * @param xmlDoc
     *            doc to scan
     * @return found set of possible property values.
     */
    public static SortedSet<String> getAssociatedClassProps(Document xmlDoc) throws FesaException {
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        // Candidates come from the classes associated with this design, looked up in the workspace
        // location on disk.
        return ClassViewsFinder.getAssociatedClassProps(new DesignClass(xmlDoc), workspace);
    }

}
