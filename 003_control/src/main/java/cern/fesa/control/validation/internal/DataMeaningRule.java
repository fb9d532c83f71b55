/*
 * Reports an ERROR for each meaning element attached to data that is not boolean. A field passes
 * if it has a direct child element with type 'bool'. A value-item must be boolean in the same way
 * and must also not reference a data field or a bit. Each error points at the meaning element
 * itself, and fix does nothing.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * 
 * Rule for defining the meaning element
 *
 */
public class DataMeaningRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataMeaningRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;
				List<Element> fields = design.getFieldElements();
				for (Element field : fields) {
					Element meaning = getMeaningElement(entity, field);
					if (meaning != null) {
						// Fields only need to be boolean; field references are checked for
						// value-items alone.
						if (!isBoolean(entity, field)) {
							errors.add(buildError(meaning, false));
						}
					}
				}
				
				List<Element> valueItems = design.getValueItemElements();
				for (Element valueItem : valueItems) {
					Element meaning = getMeaningElement(entity, valueItem);
					if (meaning != null) {
						// For example, a bool value-item that holds a data-field-bit-ref is still
						// reported.
						if ((!isBoolean(entity, valueItem)) || (hasFieldReference(entity, valueItem))) {
							errors.add(buildError(meaning, true));
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged by message only, and the errors collected so far are returned.
			LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
		}
		return errors;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		return false;
	}

	/**
	 * Returns the optional meaning element of an element
	 */
	private Element getMeaningElement(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "meaning");
	}

	/**
	 * Returns true if the element is of boolean type
	 */
	private boolean isBoolean(FesaEntity entity, Element element) throws FesaException {
		// Matches any direct child element whose type attribute equals 'bool', whatever its tag.
		return entity.getSingleNode(element, "./*[@type='bool']") != null;
	}

	/**
	 * Checks whether a value-item refers to a referenced field
	 */
	private boolean hasFieldReference(FesaEntity entity, Element valueItem) throws FesaException {
		// The XPath union accepts either kind of reference as a direct child.
		return entity.getSingleElement(valueItem, "data-field-ref|data-field-bit-ref") != null;
	}

	/**
	 * For a value-item the message ends with " with no field reference."; for a field it ends with
	 * a period.
	 */
	private FesaDocumentError buildError(Element meaningElement, boolean isValueItem) {
		String message = "Meaning element can only be defined for data of type 'bool'";
		if(isValueItem){
			message += " with no field reference.";
		}else{
			message += ".";
		}
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(meaningElement));
	}

}
