/*
 * Warns when a setting property of a DesignClass shares data fields with another acquisition or
 * setting property that its set-action does not notify. For each setting property, the field
 * references of its value items are collected. Every acquisition or setting property with at least
 * one common field is gathered, the property itself is dropped, and properties already named in
 * the set-action's server action are removed. One warning is produced per remaining name. Any
 * exception is logged and ends the run, keeping warnings produced so far.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rule that warns when a setting property does not notify the other acquisition or setting properties
 * with which it shares fields.
 */
public class MissingNotificationRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(MissingNotificationRule.class);

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;

                for (Element settingProperty : design.getSettingPropertyElements()) {
                    Set<String> refNames = getFieldRefNames(settingProperty);
                    Set<String> propertiesToNotify = getPropertiesToNotify(design, refNames);
                    // A property always shares its own fields, so it must be removed from the set.
                    propertiesToNotify.remove(settingProperty.getAttribute("name"));

                    // Check properties that are already notified by the set-action
                    updatePropertiesRemaining(design, settingProperty, propertiesToNotify);

                    for (String property : propertiesToNotify) {
                        errors.add(buildWarning(settingProperty, property));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute missing notification rule: " + e.getMessage());
        }

        return errors;
    }

    private void updatePropertiesRemaining(DesignClass design, Element settingProperty, Set<String> propertiesToNotify)
            throws FesaException {

        // Any exception raised while resolving the set-action propagates to execute, so the
        // remaining setting properties are not checked.
        Element setAction = XmlUtils.getFirstChildElement(settingProperty, "set-action");
        Element actionRef = XmlUtils.getFirstChildElement(setAction, "server-action-ref");
        String setActionName = actionRef.getAttribute("server-action-name-ref");

        // Properties notified by the referenced server action
        NodeList notifiedProperties = design.getActionByName(setActionName).getElementsByTagName("notified-property");
        for (int i = 0; i < notifiedProperties.getLength(); ++i) {
            Element e = (Element) notifiedProperties.item(i);
            propertiesToNotify.remove(e.getAttribute("property-name-ref"));
        }
    }

    private Set<String> getFieldRefNames(Element settingProperty) {
        // Searches all descendant value-items, not only direct children.
        NodeList valueItems = settingProperty.getElementsByTagName("value-item");
        Set<String> fieldRefs = new HashSet<>();

        for (int i = 0; i < valueItems.getLength(); ++i) {
            Element vi = (Element) valueItems.item(i);
            Element dataFieldRef = XmlUtils.getFirstChildElement(vi, "data-field-ref");

            // Value items without a data-field-ref contribute no field.
            if (dataFieldRef != null) {
                String fieldRef = dataFieldRef.getAttribute("field-name-ref");
                fieldRefs.add(fieldRef);
            }
        }

        return fieldRefs;
    }

    private Set<String> getPropertiesToNotify(DesignClass design, Set<String> refNames) throws FesaException {
        Set<String> properties = new HashSet<>();

        for (Element e : design.getPropertyElements()) {
            // Only acquisition and setting properties are candidates. For example, refs {x, y}
            // against {y, z} intersect in {y}, so that property is added.
            if (e.getTagName().equals("acquisition-property") || e.getTagName().equals("setting-property")) {
                Set<String> propertyRefNames = getFieldRefNames(e);

                // Copying keeps refNames unchanged for the next candidate property.
                Set<String> intersection = new HashSet<>(refNames);
                intersection.retainAll(propertyRefNames);

                if (!intersection.isEmpty()) {
                    properties.add(e.getAttribute("name"));
                }
            }
        }

        return properties;
    }

    private FesaDocumentError buildWarning(Element settingProperty, String otherProperty) {
        String name = settingProperty.getAttribute("name");
        // For properties P and Q, gives "FesaRule: Setting property 'P' should notify property 'Q'
        // because they share some fields."
        String message = "FesaRule: Setting property '" + name + "' should notify property '"
                + otherProperty + "' because they share some fields.";

        return new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                XmlUtils.xPathFromNode(settingProperty));
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        // Missing notifications are never added automatically.
        return false;
    }
}
