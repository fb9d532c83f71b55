/*
 * Checks a class design that is not yet in the operational state: for each custom type named
 * DEVICE_STATUS, it counts that type's element children and adds a warning whenever the count is
 * not four. Each warning is located by the XPath of the custom type. Entities that are not
 * designs, and designs whose header state is already operational, get an empty list. Any exception
 * during the check is logged, and the warnings gathered up to that point are returned; fix never
 * changes anything.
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

public class LabDeviceStatusItemCheckRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceStatusItemCheckRule.class);
	
	@Override
	public List<FesaDocumentError> execute(File fesaProjectPath, FesaEntity entity) {
		List<FesaDocumentError> warnings = new LinkedList<FesaDocumentError>();
		
		try {
			if(!(entity instanceof DesignClass)) {
				return warnings; // do nothing if file to be validated is no design
			}
			
			DesignClass design = (DesignClass)entity;
			// A null header or state throws here, and the catch below turns that into a log entry
			// and an empty result.
			String state = design.getHeader().getState();
			if(state.equals("operational")) {
				return warnings; // do nothing if we are already in operational state
			}
			
			// do something if a DEVICE_STATUS item is found in the custom types
			List<Element> customTypeElements = design.getCustomTypeElements();
			for(Element customTypeElement : customTypeElements) {
				String customTypeElementName = customTypeElement.getAttribute("name");
				// A DEVICE_STATUS element with no child nodes at all is skipped entirely, so it
				// never gets a warning even though its item count would be zero.
				if(customTypeElementName.equals("DEVICE_STATUS") && customTypeElement.hasChildNodes()) {
					NodeList nl = customTypeElement.getChildNodes();
					int nofItems = 0;
					// Only Element nodes are counted, so indentation text and comments between
					// items are ignored; for example, four item elements separated by whitespace
					// give a NodeList longer than four but a nofItems of 4, and therefore no
					// warning.
					for(int i=0; i<nl.getLength(); i++) {
						Node n = nl.item(i); 
						if(n instanceof Element) {
							nofItems++;
						}
					}
					
					if(nofItems != 4) {
						String message = new StringBuilder().append("When the class design of ").append(design.getName())
							.append(" is switched to the state operational the DEVICE_STATUS may not have more than four items.").toString();
						
						warnings.add(
							new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(customTypeElement)));
					}
				}			
			}
		} catch(Exception e) {
			LOGGER.error(new StringBuilder().append("Could not apply device status item warning rule: ").append(e.getMessage()).toString());
		}
		
		return warnings;
	}

	@Override
	public boolean fix(File fesaProjectPath, FesaEntity entity) {
		return false; // no corrective measures available
	}
}
