/*
 * Checks variable-size dimensions in a design class. execute first walks every value-item,
 * checking that min, default and max of any variable dimension are in order, and remembers those
 * with a data-field-ref. It then walks every field with the same ordering check. For each
 * remembered value-item whose field-name-ref equals the field's name, it checks the value-item's
 * bounds against the field's through addDataFieldRefErrors and addDimRefErrors. All comparisons go
 * through greaterThan on integer text. Any exception is logged and the errors gathered so far are
 * returned; other entity types give an empty list.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class VariableDimArrayRule implements ValidationRule {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(VariableDimArrayRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;
				// Value-items carrying a data-field-ref, kept so that each field below can be
				// matched against them.
				List<Element> valueItemsDataRef = new ArrayList<Element>();

				// Iterate trough value-items checking var dim arrays
				List<Element> valueItems = design.getValueItemElements();
				for (Element valueItem : valueItems) {
					errors.addAll(addNodeDimErrors(entity, valueItem));
					if (getDataFieldRef(entity, valueItem) != null) {
						valueItemsDataRef.add(valueItem);
					}
				}

				// Iterate trough fields checking var dim arrays
				List<Element> fields = design.getFieldElements();
				for (Element field : fields) {
					errors.addAll(addNodeDimErrors(entity, field));

					// Iterate trough value-items with data field ref looking
					// for a matching field
					for (Element valueItemDataRef : valueItemsDataRef) {
						// Cannot be null here, since only value-items with a data-field-ref were
						// collected; it is looked up again for each field rather than cached.
						Element dataFieldRef = getDataFieldRef(entity, valueItemDataRef);
						// A value-item is compared with every field whose name matches, so
						// repeated field names mean repeated checks. An empty field-name-ref
						// matches a field whose name is empty or missing, because getAttribute
						// returns an empty string for both.
						if (dataFieldRef.getAttribute("field-name-ref").equals(field.getAttribute("name"))) {
							errors.addAll(addDataFieldRefErrors(entity, valueItemDataRef, field));
						}
					}
				}

			}

		} catch (Exception e) {
			// Catches any failure, including a NumberFormatException from greaterThan on
			// non-integer text, so one bad value stops the whole rule and only the errors found
			// before it are returned.
			LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
		}

		return errors;
	}

	/**
	 * Finds the first variable-size container on the element and checks its bounds with
	 * addDimErrors. An array returns early only when it has a variable-dim, so an array without
	 * one lets the search go on to array2D, function and function-list. array2D and function-list
	 * end the search whether or not their variable children exist.
	 */
	private List<FesaDocumentError> addNodeDimErrors(FesaEntity entity, Element element) throws FesaException, TransformerException {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		// handle array
		Element array = getArray(entity, element);
		if (array != null) {
			Element variableDim = getVariableDim(entity, array);
			if (variableDim != null) {
				errors.addAll(addDimErrors(entity, variableDim));
				return errors;
			}
		}

		// handle array2D
		Element array2D = getArray2D(entity, element);
		if (array2D != null) {
			// The two dimensions of a 2D array are checked independently, so each can add its own
			// errors.
			Element variableDim1 = getVariableDim1(entity, array2D);
			if (variableDim1 != null) {
				errors.addAll(addDimErrors(entity, variableDim1));
			}
			Element variableDim2 = getVariableDim2(entity, array2D);
			if (variableDim2 != null) {
				errors.addAll(addDimErrors(entity, variableDim2));
			}
			return errors;
		}

		// handle function
		Element function = getFunction(entity, element);
		if (function != null) {
			Element variableNumberOfPoints = getVariableNumberOfPoints(entity, function);
			if (variableNumberOfPoints != null) {
				errors.addAll(addDimErrors(entity, variableNumberOfPoints));
				return errors;
			}
		}

		// handle function-list
		Element functionList = getFunctionList(entity, element);
		if (functionList != null) {
			// A function-list can vary in both point count and function count, and each is checked
			// on its own.
			Element variableNumberOfPoints = getVariableNumberOfPoints(entity, functionList);
			if (variableNumberOfPoints != null) {
				errors.addAll(addDimErrors(entity, variableNumberOfPoints));
			}
			Element variableNumberOfFunctions = getVariableNumberOfFunctions(entity, functionList);
			if (variableNumberOfFunctions != null) {
				errors.addAll(addDimErrors(entity, variableNumberOfFunctions));
			}
			return errors;
		}
		return errors;
	}

	/**
	 * Check that min <= default <= max
	 */
	private List<FesaDocumentError> addDimErrors(FesaEntity entity, Element element) throws FesaException {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		Element minValue = getMinValue(entity, element);
		Element defaultValue = getDefaultValue(entity, element);
		Element maxValue = getMaxValue(entity, element);
		// Each pair is compared only when both ends exist, so a lone bound is never checked. With
		// min 10, default 5 and max 8 the first two checks fail and the third passes, giving two
		// errors that both point at the variable element.
		if (minValue != null && defaultValue != null) {
			if (greaterThan(minValue, defaultValue)) {
				errors.add(buildError(element, minValue, defaultValue));
			}
		}
		if (minValue != null && maxValue != null) {
			if (greaterThan(minValue, maxValue)) {
				errors.add(buildError(element, minValue, maxValue));
			}
		}
		if (defaultValue != null && maxValue != null) {
			if (greaterThan(defaultValue, maxValue)) {
				errors.add(buildError(element, defaultValue, maxValue));
			}
		}
		return errors;
	}

	/**
	 * Check if the value of dim1 is greater than the value of dim2
	 */
	public boolean greaterThan(Element dim1, Element dim2) {
		// Integer.parseInt throws NumberFormatException for empty text, surrounding whitespace,
		// decimals or values beyond int range, and nothing catches it here. Equal values return
		// false, so a bound equal to another is accepted.
		int min = Integer.parseInt(dim1.getTextContent());
		int max = Integer.parseInt(dim2.getTextContent());
		return min > max;
	}

	/**
	 * Check the variable dimensions of a value-item against those of the referenced field
	 */
	private List<FesaDocumentError> addDataFieldRefErrors(FesaEntity entity, Element valueItem,
			Element field) throws FesaException {
		// Follows the same search order as addNodeDimErrors, but a container kind is compared only
		// when the value-item and the field both have it; a value-item with an array against a
		// field with an array2D compares nothing. fieldName is passed on only for messages.
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		String fieldName = field.getAttribute("name");
		
		// check type 1 array
		Element arrayValueItem = getArray(entity, valueItem);
		Element arrayField = getArray(entity, field);
		if (arrayValueItem != null && arrayField != null) {
			Element varDimValueItem = getVariableDim(entity, arrayValueItem);
			Element varDimField = getVariableDim(entity, arrayField);
			if (varDimValueItem != null && varDimField != null) {
				errors.addAll(addDimRefErrors(entity, varDimValueItem, varDimField, fieldName));
				return errors;
			}
		}

		// check type 2 array
		Element array2DValueItem = getArray2D(entity, valueItem);
		Element array2DField = getArray2D(entity, field);
		if (array2DValueItem != null && array2DField != null) {
			Element varDim1ValueItem = getVariableDim1(entity, array2DValueItem);
			Element varDim1Field = getVariableDim1(entity, array2DField);
			if (varDim1ValueItem != null && varDim1Field != null) {
				errors.addAll(addDimRefErrors(entity, varDim1ValueItem, varDim1Field, fieldName));	
			}
			Element varDim2ValueItem = getVariableDim2(entity, array2DValueItem);
			Element varDim2Field = getVariableDim2(entity, array2DField);
			if (varDim2ValueItem != null && varDim2Field != null) {
				errors.addAll(addDimRefErrors(entity, varDim2ValueItem, varDim2Field, fieldName));	
			}
			return errors;
		}

		// check function
		Element functionValueItem = getFunction(entity, valueItem);
		Element functionField = getFunction(entity, field);
		if (functionValueItem != null && functionField != null) {
			Element varNumberOfPointsValueItem = getVariableNumberOfPoints(entity, functionValueItem);
			Element varNumberOfPointsField = getVariableNumberOfPoints(entity, functionField);
			if (varNumberOfPointsValueItem != null && varNumberOfPointsField != null) {
				errors.addAll(addDimRefErrors(entity, varNumberOfPointsValueItem, varNumberOfPointsField, fieldName));	
				return errors;
			}
		}

		// check function-list
		Element functionListValueItem = getFunctionList(entity, valueItem);
		Element functionListField = getFunctionList(entity, field);
		if (functionListValueItem != null && functionListField != null) {
			Element varNumberOfPointsValueItem = getVariableNumberOfPoints(entity, functionListValueItem);
			Element varNumberOfPointsField = getVariableNumberOfPoints(entity, functionListField);
			if (varNumberOfPointsValueItem != null && varNumberOfPointsField != null) {
				errors.addAll(addDimRefErrors(entity, varNumberOfPointsValueItem, varNumberOfPointsField, fieldName));	
			}
			Element varNumberOfFunctionsValueItem = getVariableNumberOfFunctions(entity, functionListValueItem);
			Element varNumberOfFunctionsField = getVariableNumberOfFunctions(entity, functionListField);
			if (varNumberOfFunctionsValueItem != null && varNumberOfFunctionsField != null) {
				errors.addAll(addDimRefErrors(entity, varNumberOfFunctionsValueItem, varNumberOfFunctionsField, fieldName));	
			}
			return errors;
		}

		return errors;
	}

	/**
	 * Compares each bound of the value-item's variable element with the same bound of the field's.
	 * A bound the value-item sets but the field lacks is reported, and a bound present on both
	 * sides is reported when it falls outside the field's limit. A bound the value-item lacks is
	 * never checked.
	 */
	private List<FesaDocumentError> addDimRefErrors(FesaEntity entity, Element varDimValueItem, Element varDimField, String fieldName) 
			throws FesaException {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		Element minVarDimValueItem = getMinValue(entity, varDimValueItem);
		Element defaultVarDimValueItem = getDefaultValue(entity, varDimValueItem);
		Element maxVarDimValueItem = getMaxValue(entity, varDimValueItem);
		
		Element minVarDimField = getMinValue(entity, varDimField);
		Element defaultVarDimField = getDefaultValue(entity, varDimField);
		Element maxVarDimField = getMaxValue(entity, varDimField);
		// if var dim of value item is set and var dim of field is null
		if (minVarDimValueItem != null && minVarDimField == null) {
			errors.add(buildErrorFieldRefNull(varDimValueItem, minVarDimValueItem ,fieldName));
		}
		if (defaultVarDimValueItem != null && defaultVarDimField == null) {
			errors.add(buildErrorFieldRefNull(varDimValueItem, defaultVarDimValueItem ,fieldName));
		}
		if (maxVarDimValueItem != null && maxVarDimField == null) {
			errors.add(buildErrorFieldRefNull(varDimValueItem, maxVarDimValueItem ,fieldName));
		}
		// if var dim of value item is outside the range of the var dim of field
		if (minVarDimValueItem != null && minVarDimField != null) {
			if (greaterThan(minVarDimField, minVarDimValueItem)) {
				errors.add(buildErrorFieldRef(varDimValueItem, minVarDimValueItem, fieldName));
			}
		}
		// default and max are checked from above only: with a field default of 5 and a field max
		// of 10, an item default of 6 or an item max of 12 is reported, while smaller values pass.
		if (defaultVarDimValueItem != null && defaultVarDimField != null) {
			if (greaterThan(defaultVarDimValueItem, defaultVarDimField)) {
				errors.add(buildErrorFieldRef(varDimValueItem, defaultVarDimValueItem, fieldName));
			}
		}
		if (maxVarDimValueItem != null && maxVarDimField != null) {
			if (greaterThan(maxVarDimValueItem, maxVarDimField)) {
				errors.add(buildErrorFieldRef(varDimValueItem, maxVarDimValueItem, fieldName));
			}
		}
		return errors;
	}

	private FesaDocumentError buildError(Element element, Element minDim,
			Element maxDim) {
		
		// An inverted min and max on a variable-dim reads 'Invalid dimensions found in
		// variable-dim, min must be smaller or equal to max'. The error is located by the XPath of
		// the variable element, not of the bound.
		final String message = "Invalid dimensions found in " + element.getNodeName() + ", " + minDim.getNodeName() + 
				" must be smaller or equal to " + maxDim.getNodeName();

		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
	}
	
	private FesaDocumentError buildErrorFieldRef(Element element, Element dim, String fieldName) {
		
		// element is the value-item's variable element, so the XPath points into the value-item,
		// not into the field.
		final String message = "Invalid dimensions found in " + element.getNodeName() + ", value of " + dim.getNodeName() + 
 " must belong to the range set in " + fieldName + " of the data field referenced";

		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
	}
	
	private FesaDocumentError buildErrorFieldRefNull(Element element, Element dim, String fieldName) {
		
		// Raised when the value-item sets a bound, such as max, that the field's matching variable
		// element does not define.
		final String message = "Invalid dimensions found in " + element.getNodeName() + " no " + dim.getNodeName() + " dimension exists in " + fieldName + " of the data field referenced";

		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
	}

	/**
	 * Lookup helpers for single child elements
	 */
	private Element getFunction(FesaEntity entity, Element element) throws FesaException {
		// Every caller treats a null result as the child being absent.
		return entity.getSingleElement(element, "function");
	}

	private Element getFunctionList(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "function-list");
	}

	private Element getArray(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "array");
	}

	private Element getArray2D(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "array2D");
	}

	private Element getVariableNumberOfPoints(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-number-of-points");
	}

	private Element getVariableNumberOfFunctions(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-number-of-functions");
	}

	private Element getVariableDim(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-dim");
	}

	private Element getVariableDim1(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-dim1");
	}

	private Element getVariableDim2(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-dim2");
	}

	private Element getMinValue(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "min");
	}

	private Element getMaxValue(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "max");
	}

	private Element getDefaultValue(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "default");
	}

	private Element getDataFieldRef(FesaEntity entity, Element element) throws FesaException {
		// Besides its presence, this element's field-name-ref attribute is what ties a value-item
		// to a field in execute.
		return entity.getSingleElement(element, "data-field-ref");
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// Always returns false and leaves the entity untouched.
		return false;
	}
	
}
