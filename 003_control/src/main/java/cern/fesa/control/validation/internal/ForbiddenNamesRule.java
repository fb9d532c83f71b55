/*
 * Reports reserved names in a DesignClass: three action names, three user property names, and an
 * on-demand event source named OnDemandEventSource. After the common checks, execute calls the
 * performLabSpecificChecks hook, which subclasses override to append to the same error list. fix
 * never changes anything. Any exception is logged, and the errors found so far are still returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Implementation of the forbidden names rule.
 */
public class ForbiddenNamesRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForbiddenNamesRule.class);
    /**
     * Reserved on-demand event source name.
     */
    public static final String ON_DEMAND_EVENT_SOURCE_NAME_RESERVED = "OnDemandEventSource";

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;

                // Common checks
                String[] forbiddenActionNames = new String[] {"GetAlarmProperty", "GetGlobalAlarmProperty", "GetAlarmDetailsProperty"};
                // Matching against these arrays is exact and case-sensitive, through Set.contains
                // on the design's name sets.
                String[] forbiddenPropertyNames = new String[] {"Alarm", "GlobalAlarm", "AlarmDetails"};
                Set<String> actionNames = design.getActionNames();
                // Property names are taken from getUserPropertyNames, so only the set that method
                // returns is checked.
                Set<String> propertyNames = design.getUserPropertyNames();

                for (String name : forbiddenActionNames) {
                    if (actionNames.contains(name)) {
                        errors.add(generateError("action", design.getActionByName(name), name));
                    }
                }

                for (String name : forbiddenPropertyNames) {
                    if (propertyNames.contains(name)) {
                        errors.add(generateError("property", design.getPropertyByName(name), name));
                    }
                }

                List<Element> eventSources = design.getEventSourceElements();
                for (Element eventSource : eventSources) {
                    // Both the tag and the name must match. An event source of another kind named
                    // OnDemandEventSource is not reported here.
                    if (eventSource.getNodeName().equals("on-demand-event-source")
                            && eventSource.getAttribute("name").equals(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED)) {
                        errors.add(generateError("on-demand-event-source",
                                design.getEventSourceByName(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED),
                                ON_DEMAND_EVENT_SOURCE_NAME_RESERVED));
                    }
                }

                // Lab specific checks
                performLabSpecificChecks(design, errors);
            }
        } catch (Exception e) {
            // Only the message is logged; errors added before the failure are kept in the returned
            // list.
            LOGGER.error("Could not execute forbidden names rule: " + e.getMessage());
        }

        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        // Reserved names are never renamed automatically.
        return false;
    }

    /**
     * Base hook that adds nothing. A FesaException thrown by an override is caught in execute, so
     * errors added earlier remain.
     */
    protected void performLabSpecificChecks(DesignClass design, List<FesaDocumentError> errors) throws FesaException {
        // This is intended to do nothing. Specific subclasses of this rule should be used for specific lab checks.
    }

    /**
     * For nodeKind "property" and name "Alarm", this gives "\"Alarm\" is a reserved property
     * name.\nPlease rename this property.", located at the element's XPath.
     */
    protected FesaDocumentError generateError(String nodeKind, Element element, String name) {
        String message = "\"" + name + "\" is a reserved " + nodeKind + " name.\n";
        message += "Please rename this " + nodeKind + ".";

        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(element));
    }
}
