/*
 * Validates the logical events of a design class that carry a subscribed-property-ref attribute.
 * Each such event must be of type on-subscription, and the name it references must be one of the
 * class properties that ClassViewsFinder reports for the design and the project's parent
 * directory. execute gathers those property names once and hands each logical event to
 * checkSubscribedPropertyRefValidity, which returns zero, one or two errors that locate the event
 * by its XPath. An exception is logged and ends the run, and the errors gathered before it are
 * still returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class OnSubscribablePropertyRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnSubscribablePropertyRule.class);
    
    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            // Entities other than design classes produce an empty list.
            if (entity instanceof DesignClass) {
                final DesignClass design = (DesignClass) entity;
                // The property set is looked up once per run, relative to the parent of
                // projectPath, and reused for every event.
                SortedSet<String> associatedClassProps = ClassViewsFinder.getAssociatedClassProps(design,
                        projectPath.getParentFile());
                List<Element> logicalEvents = design.getLogicalEventElements();
                for (final Element logicalEvent : logicalEvents) {
                    errors.addAll(checkSubscribedPropertyRefValidity(logicalEvent, associatedClassProps));
                }
            }
        } catch (Exception e) {
            // The caller sees no exception; it only gets the errors added before the failure.
            LOGGER.error("Could not execute rule", e);
        }
        return errors;
    }
    
    /**
     * Evaluates property attribute validity
     * 
     * @param logicalEvent
     * @param associatedClassProps
     * @return list of validation errors
     */
    public List<FesaDocumentError> checkSubscribedPropertyRefValidity(Element logicalEvent, SortedSet<String> associatedClassProps) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        // Events without the attribute pass without being checked.
        if (logicalEvent.hasAttribute("subscribed-property-ref")) {
            // The type check and the property check are independent, so an event with the wrong
            // type and an unknown property gets two errors.
            if (!logicalEvent.getAttribute("type").equals("on-subscription")) {
                errors.add(buildErrorNotAnOnSubscriptionEvent(logicalEvent));
            }
            // This is an exact, case-sensitive match against the set, so an empty set makes every
            // reference invalid.
            if (!associatedClassProps.parallelStream()
                    .anyMatch(logicalEvent.getAttribute("subscribed-property-ref")::equals)) {
                errors.add(buildErrorInvalidProp(logicalEvent));
            }
        }
        return errors;

    }
    
    /**
     * Errors carry -1 for line and column and point at the event through its XPath instead.
     */
    private FesaDocumentError buildErrorNotAnOnSubscriptionEvent(final Element event) {
        final String message = "The attribute subscribed-property-ref is only applicable in 'on-subscription' type events";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(event));
    }
    
    private FesaDocumentError buildErrorInvalidProp(final Element event) {
        final String message = "The property " + event.getAttribute("subscribed-property-ref") + " does not exist or is not subscribable";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(event));
    }
    
    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // There is nothing to fix here
        return false;
    }

}
