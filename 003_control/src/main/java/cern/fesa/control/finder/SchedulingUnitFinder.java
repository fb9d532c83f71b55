package cern.fesa.control.finder;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Finds the scheduling units of a deploy unit's concurrency layers in the scheduling views of its
 * classes, which the deploy unit includes.
 */
public class SchedulingUnitFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulingUnitFinder.class);

    /**
     * Returns the scheduling units that a concurrency layer refers to, as the included class
     * scheduling views define them (with their selection criterion). The deploy unit must have been
     * read with its includes resolved, as the validation does.
     *
     * @param deployUnit the deploy unit
     * @param concurrencyLayerName the name of the concurrency layer
     * @return the scheduling unit elements of the views, in the order of the concurrency layer
     * @throws FesaException if the deploy unit has no such concurrency layer or cannot be read
     */
    public List<Element> getIncludedSchedulingUnitElements(DeployUnit deployUnit, String concurrencyLayerName)
            throws FesaException {
        Element concurrencyLayer = deployUnit.getConcurrencyLayerByName(concurrencyLayerName);
        if (concurrencyLayer == null) {
            throw new FesaException("Concurrency layer " + concurrencyLayerName + " not found in deploy unit "
                    + deployUnit.getName());
        }
        List<Element> includedSchedulingUnits = deployUnit.getIncludedSchedulingUnitElements();
        List<Element> result = new ArrayList<>();
        for (Element reference : deployUnit.getElements(concurrencyLayer, DeployUnit.SCHEDULING_UNIT_TAG)) {
            String name = reference.getAttribute(DeployUnit.SCHEDULING_UNIT_REF_ATTR);
            Element schedulingUnit = XmlUtils.findElementWithAttribute(includedSchedulingUnits, FesaEntity.NAME_ATTR, name);
            if (schedulingUnit != null) {
                result.add(schedulingUnit);
            } else {
                LOGGER.warn("Scheduling unit {} of concurrency layer {} is in no included scheduling view", name,
                        concurrencyLayerName);
            }
        }
        return result;
    }
}
