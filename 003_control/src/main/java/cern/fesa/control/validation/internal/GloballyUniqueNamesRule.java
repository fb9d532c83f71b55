/*
 * Finds names shared between the action, custom type and custom event source sections of a
 * DesignClass and reports one error per clashing name. Each section is wrapped in a NamesContainer
 * holding its label, elements and name set. Every pair of sections is compared through
 * checkUnicity, which records reported names in a set shared by the whole run so no name is
 * reported twice. fix never changes anything, and exceptions are logged with the errors so far
 * returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Rule to check that names in actions, custom types, custom event sources sections are globally unique.
 */
public class GloballyUniqueNamesRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(GloballyUniqueNamesRule.class);

    /**
     * Holds one section's label for messages, its elements for locating the culprit, and its name
     * set for comparison.
     */
    private static class NamesContainer {
        private final String type;
        private final List<Element> elements;
        private final Set<String> values;

        public NamesContainer(String type, List<Element> elements, Set<String> values) {
            this.type = type;
            this.elements = elements;
            this.values = values;
        }

        public String getType() {
            return type;
        }

        public List<Element> getElements() {
            return elements;
        }

        public Set<String> getValues() {
            return values;
        }
    }

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        // Shared across all section pairs, so a name used in all three sections still gives a
        // single error.
        Set<String> checkedNames = new HashSet<>();

        try {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                Set<String> actionNames = design.getActionNames();
                List<Element> actions = design.getActionElements();
                Set<String> customTypeNames = design.getCustomTypeNames();
                List<Element> customTypes = design.getCustomTypeElements();
                Set<String> customEventSourcesNames = design.getCustomEventSourceNames();
                List<Element> customEventSources = design.getCustomEventSourceElements();

                NamesContainer[] names = new NamesContainer[]{
                        new NamesContainer("action", actions, actionNames),
                        new NamesContainer("custom type", customTypes, customTypeNames),
                        new NamesContainer("custom event source", customEventSources, customEventSourcesNames)
                };

                // Pairs are visited as (action, custom event source), (action, custom type),
                // (custom type, custom event source). For example, "Foo" present in all three is
                // reported only for the first of these pairs.
                for (int i = 0; i < names.length; ++i) {
                    NamesContainer names1 = names[i];

                    // Compare with every later section, starting from the last one
                    for (int j = names.length - 1; j > i; --j) {
                        NamesContainer names2 = names[j];
                        List<String> clashing = checkUnicity(names1.getValues(), names2.getValues(), checkedNames);

                        for (String name : clashing) {
                            String message = "The name \"" + name + "\" is used in a " +
                                    names1.getType() + " and a " + names2.getType() + ". ";
                            message += "It should be unique.";
                            // The culprit is searched in the first section of the pair, so the
                            // error points at that section's element.
                            Element culprit = XmlUtils.findElementWithAttribute(names1.getElements(), "name", name);
                            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                                    XmlUtils.xPathFromNode(culprit)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute global names rule: " + e.getMessage());
        }

        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }

    /**
     * Returns the names found in both sets that are not yet in alreadyCheckedNames, and adds them
     * to it as a side effect. The result follows set1's iteration order.
     */
    private List<String> checkUnicity(Set<String> set1, Set<String> set2,
                                      Set<String> alreadyCheckedNames) {
        List<String> clashingNames = new ArrayList<>();

        for (String name : set1) {
            if (set2.contains(name) && !alreadyCheckedNames.contains(name)) {
                alreadyCheckedNames.add(name);
                clashingNames.add(name);
            }
        }

        return clashingNames;
    }
}
