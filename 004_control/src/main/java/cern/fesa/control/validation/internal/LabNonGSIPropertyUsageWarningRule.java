/*
 * Warns about a class design that is not yet in the operational state: it adds one warning for
 * every property element whose node name is acquisition-property or setting-property. Each warning
 * names the property and is located by that element's XPath. Other entities and operational
 * designs get an empty list. Any exception is logged, and the warnings collected so far are
 * returned; fix makes no change and returns false.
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

public class LabNonGSIPropertyUsageWarningRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabNonGSIPropertyUsageWarningRule.class);
	
	@Override
	public List<FesaDocumentError> execute(File fesaProjectPath, FesaEntity entity) {
		List<FesaDocumentError> warnings = new LinkedList<FesaDocumentError>();
		
		try {
			if(!(entity instanceof DesignClass)) {
				return warnings; // do nothing if file to be validated is no design
			}
			
			DesignClass design = (DesignClass)entity;
			// A missing header or state throws here, and the catch turns that into a log entry and
			// an empty result.
			String state = design.getHeader().getState();
			if(state.equals("operational")) {
				return warnings; // do nothing if we are already in operational state
			}
			
			// do something if forbidden (non-GSI) property elements are found
			List<Element> propertyElements = design.getPropertyElements();
			for(Element propertyElement : propertyElements) {
				String propertyName = propertyElement.getAttribute("name");
				
				// The match is on the element's tag name, so property kinds other than these two
				// pass without a warning.
				if(propertyElement.getNodeName().equals("acquisition-property")
				|| propertyElement.getNodeName().equals("setting-property")) {
					String message = new StringBuilder().append("When the class design of ").append(design.getName())
						.append(" is switched to the state operational non GSI-properties such as ")
						.append(propertyName).append(" are not allowed anymore.").toString();
					
					warnings.add(
						new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
				}		
			}	
		} catch(Exception e) {
			LOGGER.error(new StringBuilder().append("Could not apply non-GSI property warning rule: ").append(e.getMessage()).toString());
		}
		
		return warnings;
	}

	@Override
	public boolean fix(File fesaProjectPath, FesaEntity entity) {
		return false; // no corrective measures available
	}
}
