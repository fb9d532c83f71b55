/*
 * Warns when a design class that is not in the operational state has a DEVICE_POWER_STATE custom
 * type whose element children number anything but six. Each matching type adds at most one warning
 * at its XPath. Other entities and operational designs get an empty list, and exceptions are
 * logged with the warnings gathered so far returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The custom type DEVICE_POWER_STATE should have exactly six items when a class design is set to operational.
 * A warning is given while the class design is not yet operational.
 */
public class LabDevicePowerStateCheckRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerStateCheckRule.class);
	
	/**
	 *
	 * @see ValidationRule#execute(File, FesaEntity)
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> warnings = new LinkedList<FesaDocumentError>();
		
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;
				String state = design.getHeader().getState();
				
				if (!state.equals("operational")) {
					List<Element> customTypeElements = design.getCustomTypeElements();
				
					for (Element customTypeElement : customTypeElements) {
						String customTypeElementName = customTypeElement.getAttribute("name");
									
						// A type with no child nodes is skipped, so it raises no warning.
						if (customTypeElementName.equals("DEVICE_POWER_STATE") && customTypeElement.hasChildNodes()) {							
							NodeList nl = customTypeElement.getChildNodes();
											
							int nofItems = 0;
											
							// Only Element children count; indentation text nodes are not items.
							for (int i=0; i < nl.getLength(); i++) {
								Node n = nl.item(i);
									
								if (n instanceof Element) {
									nofItems++;
								}
							}									
											
							// Five items give nofItems 5 and a warning, and so do seven; only
							// exactly six passes.
							if (nofItems != 6) {
								String message = "When the class design of " + design.getName() + " is switched to the state operational the DEVICE_POWER_STATE may not have more than six items.";
								warnings.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING,message, -1, -1, XmlUtils.xPathFromNode(customTypeElement)));
								}
							}
						}
				return warnings;	
				}
			return warnings;
			}
		}	catch (Exception e) { 
			LOGGER.error("Could not apply device status item warning rule: "
					+ e.getMessage());
		}
		return warnings;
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
