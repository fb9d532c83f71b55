/*
 * Checks, and in fix mode fills in, the timing domain, accelerator and accelerator zone values of
 * an InstantiationClass against the DeviceConfigurationManager obtained from ServiceLocator. Both
 * execute and fix call executeRule. execute passes fix=false and returns the collected errors; fix
 * passes true and returns only whether any value attribute was rewritten. Each timing-domain
 * element is paired with its sibling accelerator element, and that element with its sibling
 * acceleratorZone element. Any exception is logged and stops the walk, keeping whatever was
 * collected or written before it.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DeviceConfigurationRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigurationRule.class);


    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
        // With the flag false, nothing in the document is changed; errors are only gathered.
        executeRule(entity, false, errors);
        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
        // The error list is thrown away; only the modified flag leaves this method.
        boolean modified = executeRule(entity, true, errors);
        return modified;
    }

    /**
     * When fix is true, empty values are filled in order: timing domain, then accelerator, then
     * zone. The local variables are updated so the validation below sees the repaired values.
     */
    private boolean executeRule(FesaEntity entity, boolean fix, List<FesaDocumentError> errors) {
        boolean modified = false;

        try {
            if (entity instanceof InstantiationClass) {
                DeviceConfigurationManager devConf =
                        ServiceLocator.getService(DeviceConfigurationManager.class);

                List<Element> timingDomainElems = ((InstantiationClass) entity).getTimingDomainElements();
                for (Element timingDomainElem : timingDomainElems) {
                    // extractValue turns a missing element into "", so a missing sibling counts as
                    // unset.
                    Element acceleratorElem = entity.getSingleElement(timingDomainElem, "../accelerator");
                    Element acceleratorZoneElem = entity.getSingleElement(acceleratorElem, "../acceleratorZone");

                    String timingDomain = extractValue(timingDomainElem);
                    String accelerator = extractValue(acceleratorElem);
                    String acceleratorZone = extractValue(acceleratorZoneElem);

                    if (fix) {
                        // Inference needs exactly one side set. If both are empty, neither block
                        // runs. After the domain is inferred, the accelerator is non-empty, so the
                        // next block is skipped.
                        if (timingDomain.isEmpty() && !accelerator.isEmpty()) {
                            // Try to infer timing domain
                            String newTimingDomain = devConf.getTimingDomain(accelerator);
                            if (newTimingDomain != null) {
                                timingDomainElem.setAttribute("value", newTimingDomain);
                                modified = true;
                                // Updating the local copy lets the accelerator check below
                                // validate against the inferred domain.
                                timingDomain = newTimingDomain;
                            }
                        }

                        if (accelerator.isEmpty() && !timingDomain.isEmpty()) {
                            // Try to infer accelerator
                            Set<String> accelerators = devConf.getAccelerators(timingDomain);
                            if (!accelerators.isEmpty()) {
                                // When several accelerators map to the domain, the first one the
                                // set's iterator yields is taken.
                                accelerator = accelerators.iterator().next();
                                acceleratorElem.setAttribute("value", accelerator);
                                modified = true;
                            }
                        }

                        if (!accelerator.isEmpty()) {
                            // Validate accelerator zone
                            Set<String> zones = devConf.getAcceleratorZones(accelerator);
                            // An empty zone set writes nothing. Otherwise an empty or unknown zone
                            // is replaced; for example, zones {A, B} with current "" becomes
                            // whichever of A or B the iterator yields first.
                            if (!zones.isEmpty() && !zones.contains(acceleratorZone)) {
                                // Try to infer accelerator zone
                                acceleratorZone = zones.iterator().next();
                                acceleratorZoneElem.setAttribute("value", acceleratorZone);
                                modified = true;
                            }
                        }
                    }

                    // Runs in both modes, after any repair, and needs both values set. For
                    // example, domain "X" with accelerator "Y" absent from getAccelerators("X")
                    // adds an error pointing at the accelerator element.
                    if (!timingDomain.isEmpty() && !accelerator.isEmpty()) {
                        // Validate accelerator
                        Set<String> accelerators = devConf.getAccelerators(timingDomain);
                        if (!accelerators.contains(accelerator)) {
                            errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem));
                        }
                    }

                    // Unlike the fix step, an empty zone set here makes any non-empty zone an
                    // error.
                    if (!accelerator.isEmpty() && !acceleratorZone.isEmpty()) {
                        // Validate accelerator zone
                        Set<String> zones = devConf.getAcceleratorZones(accelerator);
                        if (!zones.contains(acceleratorZone)) {
                            errors.add(buildError("acceleratorZone", acceleratorZone,
                                    "accelerator", accelerator, acceleratorZoneElem));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged; the remaining timing-domain elements are not
            // visited.
            LOGGER.error("Could not execute device configuration rule: " + e.getMessage());
        }
        return modified;
    }

    /**
     * Produces, for example, "acceleratorZone 'Z1' is not a valid value for accelerator 'ACC'",
     * with line and column -1 and the XPath of the offending element.
     */
    private FesaDocumentError buildError(String tag, String value, String predTag, String predValue, Element confElement) {
        String message = tag + " '" + value + "' is not a valid value for " +
                predTag + " '" + predValue + "'";

        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(confElement));
    }

    /**
     * A null element gives "". The DOM getAttribute also gives "" when the attribute is absent, so
     * both cases read as unset.
     */
    private String extractValue(Element element) {
        String value = "";
        if (element != null) {
            value = element.getAttribute("value");
        }
        return value;
    }
}
