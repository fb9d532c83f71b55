/*
 * Warns about missing or orphaned range checks in operational setting properties of a DesignClass.
 * For each such property with values-check enabled, value items named with a _min or _max suffix
 * must refer to an existing value item. Every other value item that isScalarNumeric accepts must
 * have both suffixed siblings. All findings are warnings, fix never changes anything, and
 * exceptions are logged with the findings so far returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks that every numeric scalar value-item of an operational setting property has a
 * range check with name <code>valueItemName + "_min"</code> / <code>valueItemName + "_max"</code>,
 * and that every such range check references an existing value-item.
 */
public class MinMaxValueItemRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinMaxValueItemRule.class);

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                List<Element> settingProperties = design.getSettingPropertyElements();

                for (Element settingProperty : settingProperties) {
                    // Without the attribute the check defaults to on. Boolean.valueOf gives true
                    // only for "true" in any letter case, so any other text turns it off.
                    boolean checkEnabled = true;
                    if (settingProperty.hasAttribute("values-check")) {
                        checkEnabled = Boolean.valueOf(settingProperty.getAttribute("values-check"));
                    }

                    // Setting properties of other visibilities are skipped entirely.
                    if (checkEnabled && DesignClass.Visibility.OPERATIONAL.equalsValue(settingProperty.getAttribute("visibility"))) {
                        List<Element> valueItems = design.getElements(settingProperty, "value-item");
                        for (Element valueItem : valueItems) {
                            String name = valueItem.getAttribute("name");

                            // The base name is cut at the last underscore. For example,
                            // "current_min" refers to "current", and "a_b_max" refers to "a_b".
                            if (name.endsWith("_min") || name.endsWith("_max")) {
                                // Verify that there is a corresponding value item
                                String referencedValueItem = name.substring(0, name.lastIndexOf('_'));
                                // Only a value-item with that exact name counts as the referenced
                                // item.
                                if (design.getSingleElement(settingProperty, "value-item[@name='" + referencedValueItem + "']") == null) {
                                    errors.add(buildUnusedCheckWarning(valueItem));
                                }
                            } else {
                                // Verify that there are min and max checks
                                if (isScalarNumeric(valueItem)) {
                                    // Any child element with the suffixed name satisfies the
                                    // check, not only a value-item.
                                    if (design.getSingleElement(settingProperty, "*[@name='" + name + "_min" + "']") == null) {
                                        errors.add(buildCheckMissingWarning(settingProperty, name, "_min"));
                                    }

                                    if (design.getSingleElement(settingProperty, "*[@name='" + name + "_max" + "']") == null) {
                                        errors.add(buildCheckMissingWarning(settingProperty, name, "_max"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
        }

        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }

    /**
     * For property "Power", item "current" and "_max", gives "Property named 'Power' should
     * contain 'current_max' item", located at the property.
     */
    private FesaDocumentError buildCheckMissingWarning(Element propertyElement, String valueItemName, String extension) {
        String propertyName = propertyElement.getAttribute("name");
        String message = "Property named '" + propertyName + "' should contain '" + valueItemName + extension + "' item";

        return new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                XmlUtils.xPathFromNode(propertyElement));
    }

    /**
     * The warning points at the orphaned check element itself rather than at its property.
     */
    private FesaDocumentError buildUnusedCheckWarning(Element valueItemCheck) {
        String name = valueItemCheck.getAttribute("name");
        String message = "Boundary check '" +  name + "' has no referenced value-item in the property.";

        return new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                XmlUtils.xPathFromNode(valueItemCheck));
    }

    /**
     * Static method to obtain whether a value-item can be considered a scalar numeric value.
     *
     * @param valueItem the value item.
     * @return {@code true} if it is scalar numeric, {@code false} otherwise.
     */
    public static boolean isScalarNumeric(Element valueItem) {
        // getElementsByTagName searches all descendants. Exactly one scalar must be found, and
        // zero or several yield false.
        NodeList elements = valueItem.getElementsByTagName("scalar");
        if (elements.getLength() == 1) {
            Element scalar = (Element) elements.item(0);
            return DesignClass.ScalarType.isNumeric(scalar.getAttribute("type"));
        }
        return false;
    }
}
