/*
 * Checks priority ordering for two kinds of entity. For a deploy unit, it sorts concurrency layers
 * by ascending prio and derives each layer's prio-order from the included scheduling units it
 * references. It flags a layer whose prio-order rises while prio rises, or that shares a prio with
 * a layer of a different prio-order. It then groups client notifications by the class prefix of
 * their name and runs a similar check within each group. For an instantiation class, it walks each
 * class's client-notification thread elements in document order and flags any whose prio exceeds
 * the previous one. Any exception stops the run and is logged.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Ensures that the prio-order on the scheduling units is consistent with the logical layers
 * defined at the deploy unit level.
 */
public class PrioRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationRule.class);
    private static final String PRIO_ATTR = "prio";
    /**
     * Used wherever a prio attribute is empty, both in the comparator and in the concurrency layer
     * check.
     */
    private static final String DEFAULT_PRIO = "1";

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof DeployUnit) {
                final Comparator<Element> prioComparator = new PrioElementComparator();

                final DeployUnit deploy = (DeployUnit) entity;
                final List<Element> concurrencyLayers = deploy.getConcurrencyLayerElements();
                // Sorts the list in place by ascending prio, so the loop sees layers from lowest
                // to highest prio and expects prio-order to fall or stay equal.
                Collections.sort(concurrencyLayers, prioComparator);

                // No prio-order exceeds MAX_VALUE, so the first checked layer passes unless its
                // prio is 0.
                int previousPrioOrder = Integer.MAX_VALUE;
                int previousPrio = 0;
                // check prio order of scheduling units
                for (final Element cl : concurrencyLayers) {
                    final String clName = cl.getAttribute("name");

                    // -1 means the layer's scheduling units disagree on prio-order, and 0 means
                    // none of them has one.
                    int prioOrder = getConcurrencyLayerPrioOrder(deploy, cl);
                    if (prioOrder < 0) {
                        errors.add(
                                new FesaDocumentError(
                                        FesaDocumentError.ErrorLevel.ERROR,
                                        "Concurrency layer '" + clName + "' contains scheduling units with different prio-order",
                                        -1,
                                        -1,
                                        XmlUtils.xPathFromNode(cl)));
                    } else {
                        // prio-order 0 means no prio-order was defined, so skip checking
                        if (prioOrder > 0) {
                            int prio = Integer.parseInt(cl.getAttribute(PRIO_ATTR).isEmpty() ? DEFAULT_PRIO : cl.getAttribute(PRIO_ATTR));

                            // Example: A (prio 1, order 2) followed by B (prio 2, order 3) flags
                            // B, because 2 < 3. Equal prio with equal prio-order passes, and equal
                            // prio with different prio-order is flagged.
                            if ((previousPrioOrder < prioOrder) || ((previousPrio == prio) && (previousPrioOrder != prioOrder))) {
                                errors.add(
                                        new FesaDocumentError(
                                                FesaDocumentError.ErrorLevel.ERROR,
                                                "Concurrency layer '" + clName + "' does not respect the prio ordering defined at class level",
                                                -1,
                                                -1,
                                                XmlUtils.xPathFromNode(cl)));
                            }

                            // Layers with prio-order 0 or -1 leave these values unchanged, so the
                            // next layer is compared with the last layer that had a single
                            // prio-order.
                            previousPrioOrder = prioOrder;
                            previousPrio = prio;
                        }
                    }
                }

                // check prio of client notifications
                final Map<String, List<Element>> cnByClass = getClientNotifications(deploy);
                // Each class's notifications are sorted and checked separately, starting from
                // fresh previous values.
                final Iterator<List<Element>> cnsByClassIt = cnByClass.values().iterator();
                for (List<Element> clientNotifications; cnsByClassIt.hasNext();) {
                    clientNotifications = cnsByClassIt.next();

                    Collections.sort(clientNotifications, prioComparator);

                    previousPrioOrder = Integer.MAX_VALUE;
                    previousPrio = 0;
                    for (final Element cn : clientNotifications) {
                        final String cnName = cn.getAttribute("name");

                        // A notification that is not among the included client notifications gets
                        // prio-order 0.
                        int prioOrder = getClientNotificationPrioOrder(deploy, cnName);
                        // There is no default prio here, so an empty prio makes parseInt throw and
                        // ends the run in the catch below.
                        int prio = Integer.parseInt(cn.getAttribute(PRIO_ATTR));
                        // Two consecutive notifications of one class with the same prio are
                        // flagged whatever their prio-order; for example, prios 2 and 2 flag the
                        // second.
                        if ((previousPrioOrder < prioOrder) || (previousPrio == prio)) {
                            errors.add(
                                    new FesaDocumentError(
                                            FesaDocumentError.ErrorLevel.ERROR,
                                            "Client notification '" + cnName + "' does not respect the prio ordering. '",
                                            -1,
                                            -1,
                                            XmlUtils.xPathFromNode(cn)));
                        }
                        previousPrioOrder = prioOrder;
                        previousPrio = prio;
                    }

                }
            } else if (entity instanceof InstantiationClass) {

                InstantiationClass instance = (InstantiationClass) entity;
                List<String> classNames = instance.getClassNames();
                for (String className : classNames) {
                    // Starting at MAX_VALUE means the first thread that has a prio is never
                    // flagged. After that, prios must not increase: 5, 3, 3 passes, while 3, 5
                    // flags the 5.
                    int previousPrio = Integer.MAX_VALUE;
                    int prio;
                    for (Element e : instance.getClientNotificationThreadsElements(className)) {
                        if (e.hasAttribute(PRIO_ATTR)) {
                            prio = Integer.parseInt(e.getAttribute(PRIO_ATTR));
                            if (prio > previousPrio) {
                                errors.add(
                                        new FesaDocumentError(
                                                FesaDocumentError.ErrorLevel.ERROR,
                                                "Client notification '" + e.getTagName() + "' does not respect the prio ordering",
                                                -1,
                                                -1,
                                                XmlUtils.xPathFromNode(e)));
                            }
                            // Threads without prio leave this value unchanged, so the next prio is
                            // compared with the last one that was present.
                            previousPrio = prio;
                        } else {
                            LOGGER.info("Priority check could not be performed, priority attribute missing in thread configuration in {}", instance.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, and the errors gathered before the failure are still
            // returned.
            LOGGER.error("Could not execute prio rule: {}", e.getMessage());
        }
        return errors;
    }

    /*
     * Comparator to sort elements that contain an attribute named "prio" in ascending order.
     * A missing prio counts as the default prio.
     */
    private class PrioElementComparator implements Comparator<Element> {

        /**
         * A non-numeric prio throws NumberFormatException, which leaves Collections.sort and is
         * caught in execute.
         */
        @Override
        public int compare(final Element cl1, final Element cl2) {
            Integer prio1 = getPrio(cl1);
            Integer prio2 = getPrio(cl2);

            return prio1.compareTo(prio2);
        }

        private Integer getPrio(final Element elem) {
            String prio = elem.getAttribute(PRIO_ATTR);
            if (prio.isEmpty()) {
                prio = DEFAULT_PRIO;
            }

            return Integer.parseInt(prio);
        }
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // There is nothing to fix here
        return false;
    }

    /**
     * Collects the distinct prio-order values of the included scheduling units named by the
     * layer's scheduling-unit children, skipping units that have none. It returns the single value
     * when there is exactly one, 0 when there are none and -1 when they differ; for example,
     * orders 2 and 2 give 2, and 2 and 3 give -1.
     */
    private int getConcurrencyLayerPrioOrder(final DeployUnit deploy, final Element concurrencyLayer) throws FesaException {
        // included scheduling unit elements
        final List<Element> includedSU = deploy.getIncludedSchedulingUnitElements();

        final Set<Integer> prioOrder = new HashSet<>(1);

        // scheduling units inside a concurrency layer
        final List<Element> schedulingUnits = deploy.getElements(concurrencyLayer, "scheduling-unit");
        for (Element su : schedulingUnits) {
            final String suName = su.getAttribute("scheduling-unit-name-ref");

            for (Element isu : includedSU) {
                if (isu.getAttribute("name").equals(suName)) {
                    // Included scheduling units may have no prio-order attribute
                    // e.g:<included-scheduling-unit name="MELPS" prio="1"/>
                    String prioOrderStr = isu.getAttribute("prio-order");
                         if (!prioOrderStr.isEmpty()) {
                             prioOrder.add(Integer.parseInt(prioOrderStr));
                         }
                    
                }
            }
        }

        if (prioOrder.isEmpty()) {
            return 0;
        } else {
            if (prioOrder.size() == 1) {
                return prioOrder.iterator().next();
            } else {
                return -1;
            }
        }
    }

    /**
     * Groups client notifications by the text before the first colon of their name, so 'Foo:bar'
     * goes under 'Foo'. A name without a colon makes substring throw. Within a group, the order
     * follows the deploy unit's list.
     */
    private Map<String, List<Element>> getClientNotifications(final DeployUnit deploy) throws FesaException {
        final Map<String, List<Element>> clByClass = new HashMap<>();

        final List<Element> clientNotifications = deploy.getClientNotificationElements();
        for (final Element cn : clientNotifications) {
            final String cnName = cn.getAttribute("name");

            final String className = cnName.substring(0, cnName.indexOf(':'));
            if (clByClass.containsKey(className)) {
                clByClass.get(className).add(cn);
            } else {
                final List<Element> classCls = new ArrayList<>();
                classCls.add(cn);
                clByClass.put(className, classCls);
            }
        }

        return clByClass;
    }

    /**
     * Returns the prio-order of the first included client notification with the same name, or 0 if
     * none matches. An empty prio-order there makes parseInt throw.
     */
    private int getClientNotificationPrioOrder(final DeployUnit deploy, final String clientNotificationName) throws FesaException {
        // included client notification elements
        final List<Element> includedCN = deploy.getIncludedClientNotificationElements();

        for (Element icn : includedCN) {
            if (icn.getAttribute("name").equals(clientNotificationName)) {
                return Integer.parseInt(icn.getAttribute("prio-order"));
            }
        }

        return 0;
    }
}
