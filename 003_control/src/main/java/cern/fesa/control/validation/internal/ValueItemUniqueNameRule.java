/*
 * Reports naming problems among value-items of a design class: for each property element it
 * gathers the value-item elements under it and flags empty names and names that clash once their
 * first character is lowercased. A fresh map per property means the same name under two different
 * properties is accepted. Any exception ends the scan and is logged, and the errors gathered until
 * then are returned. Entities that are not design classes give an empty list.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ValueItemUniqueNameRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValueItemUniqueNameRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;
				List<Element> properties = design.getPropertyElements();
				for (Element property : properties) {
					List<Element> valueItems = design.getElements(property, "value-item");
					Map<String, Element> names = new HashMap<String, Element>();
					for (Element valueItem : valueItems) {
						String name = valueItem.getAttribute("name");
						// getAttribute returns an empty string when the attribute is missing, so
						// absent and blank names both take the else branch.
						if (name.length() > 0) {
							// Only the first character is lowercased, so 'Speed' and 'speed'
							// collide while 'SPEED' and 'speed' stay distinct.
							String nameLowercaseFirst = name.substring(0, 1).toLowerCase();
							if (name.length() > 1) {
								nameLowercaseFirst += name.substring(1);
							}
							// put returns the element stored earlier under the key, so both
							// value-items get an error; three value-items named 'a' give four
							// errors, the second one appearing twice.
							Element existingValueItem = names.put(nameLowercaseFirst, valueItem);
							if (existingValueItem != null) {
								errors.add(buildDuplicateNameError(valueItem));
								errors.add(buildDuplicateNameError(existingValueItem));
							}
						} else {
							errors.add(buildEmptyNameError(valueItem));
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute value-item unique name rule: {}", e.getMessage());
		}
		return errors;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// Always returns false and leaves the entity untouched.
		return false;
	}

	private FesaDocumentError buildDuplicateNameError(Element valueItem) {
		String name = valueItem.getAttribute("name");
		String message = "Duplicate value-item name: '" + name + "'.";
		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
	}

	private FesaDocumentError buildEmptyNameError(Element valueItem) {
		String message = "Empty value-item name.";
		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
	}
}
