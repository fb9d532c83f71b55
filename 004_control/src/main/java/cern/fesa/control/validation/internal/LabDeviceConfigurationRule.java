/*
 * Checks the timing settings of device instances in instantiation entities newer than version
 * 2.0.1. It checks them against sets from the DeviceConfigurationManager service and against fixed
 * pairing rules for mainMuxCriterion. For each timing-domain element, execute reads the sibling
 * accelerator, the acceleratorZone beside that accelerator and the sibling mainMuxCriterion, each
 * from its value attribute. It adds an ERROR when the accelerator is not listed for the domain,
 * when a zone is not listed for the accelerator (FAIR domain, versions from 2.3.2 up to but not
 * including 4.2.0), or when the mux criterion conflicts with the domain. Exceptions are logged,
 * and the errors gathered so far are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class LabDeviceConfigurationRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceConfigurationRule.class);
	
	/**
	 * Timing domain values, compared exactly; NONE is also accepted as a zone and as a mux
	 * criterion.
	 */
	private static final String NONE_TAG = "NONE";
	private static final String FAIR_TAG = "FAIR";
	private static final String UNI_TAG = "UNI";
	private static final String SIS_TAG = "SIS";
	private static final String ESR_TAG = "ESR";

	/**
	 * mainMuxCriterion values that are restricted depending on the timing domain.
	 */
	private static final String USER_TAG = "USER";
	private static final String BP_TAG = "BP";
	private static final String SEQ_TAG = "SEQ";
	
	private static final String MUX_CRITERION_TAG = "mainMuxCriterion";

	private static final String XPATH_DEV_INSTANCE = "/instantiation-unit/classes/*/device-instance";
	
	/**
	 * @see ValidationRule#execute(File, FesaEntity)
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		try {
			// greaterThan is strict, so entities at version 2.0.1 or older, and any
			// non-instantiation entity, get an empty list.
			if (entity instanceof InstantiationClass && entity.getFesaVersion().greaterThan(new Version("2.0.1"))) {
				
				List<Element> timingDomainElems = ((InstantiationClass) entity).getTimingDomainElements();
				
				for (Element timingDomainElem : timingDomainElems) {
					// The accelerator is a sibling of the timing domain and the zone a sibling of
					// the accelerator, so all three values come from the same parent element.
					Element acceleratorElem = entity.getSingleElement(timingDomainElem, "../accelerator");
					Element acceleratorZoneElem = entity.getSingleElement(acceleratorElem, "../acceleratorZone");

					// extractValue gives an empty string for a missing element, which the checks
					// below treat as not set.
					String timingDomain = extractValue(timingDomainElem);
					String accelerator = extractValue(acceleratorElem);
					String acceleratorZone = extractValue(acceleratorZoneElem);

					// The service is looked up again for every timing-domain element.
					DeviceConfigurationManager devConf = ServiceLocator
							.getService(DeviceConfigurationManager.class);
					
					// Devices without timing domain are only checked for their mainMuxCriterion
					if (!timingDomain.isEmpty() && !timingDomain.equals(NONE_TAG) && !accelerator.isEmpty()) {
						Set<String> accelerators = devConf.getAccelerators(timingDomain);
						// A null set from the service raises no accelerator error; only a known
						// set that lacks the accelerator does.
						if (accelerators != null) {
							if (!accelerators.contains(accelerator)) {
								errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem));
							}
						}	
					}

					// The branches are exclusive: from 4.2.0 on, the zone is only logged; from
					// 2.3.2 up to but not including 4.2.0, it is checked; below 2.3.2, nothing
					// happens.
					if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
						LOGGER.debug("Check accelerator zone / timing groups {} (FESA3 4.2.0)", acceleratorZone);
					} else if (entity.getFesaVersion().greaterOrEqual(new Version("2.3.2"))) {
						LOGGER.debug("Check accelerator zone {} (FESA3 2.3.2)", acceleratorZone);
						if (!accelerator.isEmpty() && !acceleratorZone.isEmpty()) {
						
							// Only a FAIR domain with a non-null zone set is checked, and a zone
							// of NONE passes even if unlisted; domain FAIR, accelerator A and a
							// zone missing from A's set give one error on the zone element.
							Set<String> zones = devConf.getAcceleratorZones(accelerator);
							if (!timingDomain.equals(NONE_TAG)) {
								if (timingDomain.equals(FAIR_TAG) && zones != null) {
									if (!zones.contains(acceleratorZone)) {
										if (!acceleratorZone.equals(NONE_TAG)) {
											errors.add(buildError("acceleratorZone", acceleratorZone, "accelerator", accelerator, acceleratorZoneElem));
										}
									}
								}
							}
						}
					}
					
				    /* 
				     * The mainMuxCriterion must fit the timing domain:
				     * - if the timing domain is FAIR, then mainMuxCriterion can't be USER;
				     * - if the timing domain is one of SIS, UNI or ESR, then mainMuxCriterion can't be BP or SEQ;
				     * - if the timing domain is NONE, then mainMuxCriterion must be NONE.
				     */  
					Element muxElem 			= 	entity.getSingleElement(timingDomainElem, "../mainMuxCriterion");
					String muxCriterion		= 	extractValue(muxElem);
					
					// An empty criterion skips every test. The tests are separate ifs, but each
					// needs a different domain value, so one timing domain adds at most one mux
					// error.
					if (!muxCriterion.isEmpty()) {
						if (timingDomain.equals(FAIR_TAG) && muxCriterion.equals(USER_TAG)) {
							errors.add(buildError("mainMuxCriterion", muxCriterion, "timingDomain", timingDomain, muxElem));
						}
						if ((timingDomain.equals(SIS_TAG) || timingDomain.equals(UNI_TAG) || timingDomain.equals(ESR_TAG)) 
								&& (muxCriterion.equals(BP_TAG) 
										|| muxCriterion.equals(SEQ_TAG))) {
							errors.add(buildError("mainMuxCriterion", muxCriterion, "timingDomain", timingDomain, muxElem));
						}
						if (timingDomain.equals(NONE_TAG) && !muxCriterion.equals(NONE_TAG)) {
							errors.add(buildError("mainMuxCriterion", muxCriterion, "timingDomain", timingDomain, muxElem));
						}
					}
				}
                
				return errors;
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply device configuration rule: "
					+ e.getMessage());
		}
		return errors;
	}

	/**
	 * Builds an ERROR at confElement's XPath whose message quotes the rejected tag and value and
	 * the tag and value it was checked against, e.g. accelerator 'X' against timingDomain 'FAIR'.
	 */
	private FesaDocumentError buildError(String tag, String value, String predTag, String predValue, Element confElement) {
		String message = tag + " '" + value + "' in not a valid value for " + predTag + " '" + predValue + "'";
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(confElement));
	}

	/**
	 * Reads the value attribute, giving an empty string for a null element.
	 */
	private String extractValue(Element element) {
		String value = "";
		if (element != null) {
			value = element.getAttribute("value");
		}
		return value;
	}

	/**
	 * No automatic fix is available for this rule.
	 */
	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// Always reports that nothing was changed.
		return false;
	}
}
