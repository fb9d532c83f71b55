/*
 * Flags notified-property entries of a DesignClass marked automatic="true" whose property-name-ref
 * matches a property that ClassViewsFinder reports for the composed class. The composed class is
 * resolved relative to the parent directory of projectPath. fix never changes anything, and
 * exceptions are logged with the errors so far returned.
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

/**
 * Implementation of rule stating that properties from a composed class must be manually notified.
 *
 * <p>The rule is triggered in those cases where a property from the composed class is set to be notified
 * automatically.</p>
 */
public class ManualNotificationRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManualNotificationRule.class);

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                List<Element> notifiedProps = design.getNotifiedPropertyElements();
                // The lookup uses the parent of projectPath, not projectPath itself.
                SortedSet<String> composedClassProps = ClassViewsFinder.getComposedClassProps(design, projectPath.getParentFile());

                for (Element notifiedProp : notifiedProps) {
                    // Only the exact string "true" triggers the check; a missing attribute reads
                    // as "" and is skipped.
                    if (notifiedProp.getAttribute("automatic").equals("true")) {
                        // Since a SortedSet holds no duplicates, each notified property yields at
                        // most one error.
                        for (String composedClassProp : composedClassProps) {
                            if (composedClassProp.equals(notifiedProp.getAttribute("property-name-ref"))) {
                                errors.add(buildError(notifiedProp));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute manual notification rule: " + e.getMessage());
        }

        return errors;
    }

    /**
     * For name "Status", gives "Property 'Status' from composed class must be manually notified."
     * at the entry's XPath.
     */
    private FesaDocumentError buildError(Element notifiedProp) {
        String name = notifiedProp.getAttribute("property-name-ref");
        String message = "Property '" + name + "' from composed class must be manually notified.";

        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(notifiedProp));
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        // Automatic notification is never switched off here; the rule only reports.
        return false;
    }
}
