/*
 * Checks a design class's subset interfaces against its device configuration and its properties.
 * It returns early with no errors when there are no subsets or no default subset, and with one
 * error when subsets exist but the subset configuration is missing. The configuration path depends
 * on whether the version is 3.1.0 or lower. It then checks that the first default names a defined
 * subset, and compares the type and value-item references of each property listed in each subset
 * with the setting and acquisition properties of the same name. None of these errors carries a
 * location, and an exception ends the run with the errors found so far.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * 
 * Checks consistency of subsetting
 * 
 */

public class SubsetRules implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubsetRules.class);
    
    private final String NAME_ATTR = "name";
    private final String TYPE_ATTR = "type";
    /**
     * Opens an XPath name predicate; callers append the name and close it with "']".
     */
    private final String NAME_ATTR_ = "[@name='";
    private final String PROPERTY_NAME_REF_ATTR = "property-name-ref";
    private final String VALUE_ITEM_NAME_REF_ATTR = "value-item-name-ref";
    /**
     * Matches the children of setting under any child of interface.
     */
    private static final String XPATH_SETTING_PROPERTY = "/equipment-model/interface/*/setting/*";
    private static final String XPATH_ACQUISITION_PROPERTY = "/equipment-model/interface/*/acquisition/*";
    private static final String XPATH_SUBSET_INTERFACE = "/equipment-model/interface/subset-interfaces/subset";
    /**
     * Configuration path used for versions 3.1.0 and below.
     */
    private static final String XPATH_SUBSET_CONFIGURATION_310 = "/equipment-model/data/device-data/configuration/subset";
    /**
     * Configuration path used for versions above 3.1.0.
     */
    private static final String XPATH_SUBSET_CONFIGURATION_400 = "/equipment-model/data/device-data/configuration/subset-configuration-field";
    private final String TYPE_SETTING = "setting";
    private final String TYPE_ACQUISITION = "acquisition";

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            
            if (!(entity instanceof DesignClass)) {
                return errors;
            }
            
            final DesignClass design = (DesignClass) entity;

            // Get subset interfaces
            final List<Element> subsets = design.getElements(XPATH_SUBSET_INTERFACE);
            if (subsets.isEmpty()) {
                return errors;
            }
            
            // Get default subset defined in device configuration
            String xpathSubsetConfiguration = XPATH_SUBSET_CONFIGURATION_400;
            // Versions up to and including 3.1.0 use the older subset element name.
            if (design.getFesaVersion().lowerOrEqual(new Version("3.1.0"))) {
                xpathSubsetConfiguration = XPATH_SUBSET_CONFIGURATION_310;
            }
            final List<Element> subsetCfg = design.getElements(xpathSubsetConfiguration);
            if (subsetCfg.isEmpty()) {
                final String message = "Subset configuration mandatory if subset interfaces are defined.";
                // The location is null because the missing element has no node to point at.
                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, null));
                return errors;
            }
            
            final List<Element> subsetCfgDefault = design.getElements(xpathSubsetConfiguration + "/default");
            // Without a default nothing more is checked, so property references inside subsets are
            // also skipped.
            if (subsetCfgDefault.isEmpty()) {
                return errors;
            }

            // Check compliance
            final List<String> subsetsStrings = getStringList(subsets, NAME_ATTR);
            // Only the first default's text is compared, and it must match a subset name exactly.
            final String name = subsetCfgDefault.get(0).getTextContent();
            if (!subsetsStrings.contains(name)) {
                final String message = "Subset " + name + " not defined";
                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, null));
            }
            
            // TODO: Code to be extended to include more than the first element of subsetCfgDefault
            
            final List<Element> properties = design.getPropertyElements();
            // Reset before each value-item search and set by any single match.
            boolean found = false;
            
            for (final Element subset : subsets) {
                String subsetName = subset.getAttribute(NAME_ATTR);
                // Check that subset property reference corresponds with a real property
                final List<Element> subsetProperties = design.getElements(XPATH_SUBSET_INTERFACE + NAME_ATTR_ + subsetName + "']/*");
                if (!subsetProperties.isEmpty()) {
                    // Compares with equals, so it passes only when each child element of the
                    // subset is among the elements returned by getPropertyElements.
                    if (!properties.containsAll(subsetProperties)) {
                        errors.add(new FesaDocumentError(
                                FesaDocumentError.ErrorLevel.ERROR,
                                "Property selected for subset does not exist",
                                -1, -1, null));
                    }
                    // Check value-items for properties
                    for (final Element property : subsetProperties) {
                        String pName = property.getAttribute(PROPERTY_NAME_REF_ATTR);
                        String pType = property.getAttribute(TYPE_ATTR);
                        
                        // Value-item references listed under this property's items element in the
                        // subset.
                        final List<Element> items = design.getElements(XPATH_SUBSET_INTERFACE + NAME_ATTR_ + subsetName + "']/property[@property-name-ref='" + pName + "']/items/*");
                        
                        // Get setting list for settable properties exclusively
                        final List<Element> settingProperties = design.getElements(XPATH_SETTING_PROPERTY);
                        for (final Element setting : settingProperties) {
                            String spName = setting.getAttribute(NAME_ATTR);
                            if (spName.equals(pName)) {
                                final List<Element> settingPropertyItems = design.getElements(XPATH_SETTING_PROPERTY + NAME_ATTR_ + pName + "']/*");
                                found = false;
                                // found becomes true when any item's value-item-name-ref equals
                                // the name of any child of the setting property. For example, a
                                // ref 'amp' matches a child named 'amp', and one match is enough
                                // for the whole list.
                                if (!settingPropertyItems.isEmpty() && !items.isEmpty()) {
                                    for (final Element settingItem : settingPropertyItems) {
                                        for (final Element item : items) {
                                            if (settingItem.getAttribute(NAME_ATTR).equals(item.getAttribute(VALUE_ITEM_NAME_REF_ATTR))) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        errors.add(new FesaDocumentError(
                                                FesaDocumentError.ErrorLevel.ERROR,
                                                "Setting property '" + pName + "' does not contain value-item",
                                                -1, -1, null));
                                    }
                                } else if (settingPropertyItems.isEmpty()) {
                                    errors.add(new FesaDocumentError(
                                            FesaDocumentError.ErrorLevel.ERROR,
                                            "Setting property '" + pName + "' does not exist",
                                            -1, -1, null));
                                }
                            }
                            // Runs for every setting element with the matching name, so a subset
                            // property typed acquisition that matches a setting is flagged.
                            if (!pType.equals(TYPE_SETTING) && pName.equals(spName)) {
                                errors.add(new FesaDocumentError(
                                        FesaDocumentError.ErrorLevel.ERROR,
                                        "Wrong type for setting property '" + pName + "'. Type must be setting or acquisition.",
                                        -1, -1, null));
                            }
                        }
                        
                        // Get acquisition list for acquirable properties exclusively
                        final List<Element> acquisitionProperties = design.getElements(XPATH_ACQUISITION_PROPERTY);
                        // Mirrors the setting loop. A name present under both settings and
                        // acquisitions is checked, and can be type-flagged, in each loop.
                        for (final Element acquisition : acquisitionProperties) {
                            String spName = acquisition.getAttribute(NAME_ATTR);
                            if (spName.equals(pName)) {
                                final List<Element> acquisitionPropertyItems = design.getElements(XPATH_ACQUISITION_PROPERTY + NAME_ATTR_ + pName + "']/*");
                                found = false;
                                if (!acquisitionPropertyItems.isEmpty() && !items.isEmpty()) {
                                    for (final Element acquisitionItem : acquisitionPropertyItems) {
                                        for (final Element item : items) {
                                            if (acquisitionItem.getAttribute(NAME_ATTR).equals(item.getAttribute(VALUE_ITEM_NAME_REF_ATTR))) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        errors.add(new FesaDocumentError(
                                                FesaDocumentError.ErrorLevel.ERROR,
                                                "Acquisition property '" + pName + "' does not contain value-item",
                                                -1, -1, null));
                                    }
                                } else if (acquisitionPropertyItems.isEmpty()) {
                                    errors.add(new FesaDocumentError(
                                            FesaDocumentError.ErrorLevel.ERROR,
                                            "Acquisition property '" + pName + "' does not exist",
                                            -1, -1, null));
                                }
                            }
                            if (!pType.equals(TYPE_ACQUISITION) && pName.equals(spName)) {
                                errors.add(new FesaDocumentError(
                                        FesaDocumentError.ErrorLevel.ERROR,
                                        "Wrong type for acquisition property '" + pName + "'. Type must be setting or acquisition.",
                                        -1, -1, null));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, and the errors gathered before the failure are still
            // returned.
            LOGGER.error("Could not execute subset rule: {}", e.getMessage());
        }

        return errors;
    }
    
    /**
     * Returns each element's attribute value in order; a missing attribute gives an empty string
     * under the DOM API.
     */
    private List<String> getStringList(final List<Element> elements, final String attribute) {

        // Put subset names in String ArrayList
        final List<String> list = new ArrayList<String>();
        for (final Element e : elements) {
            list.add(e.getAttribute(attribute));
        }
        
        return list;

    }

    private FesaDocumentError buildError(final Element valueItem) {
        final String name = valueItem.getAttribute(NAME_ATTR);
        final String message = "Erroneous value-item name: '" + name + "'.";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
    }
    
    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // There is nothing to fix here
        return false;
    }
}
