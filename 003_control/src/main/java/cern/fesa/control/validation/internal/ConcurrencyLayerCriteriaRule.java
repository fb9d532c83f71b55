/*
 * Checks deploy units: for every concurrency layer whose threading-policy is per-device-group, it
 * gets the scheduling units included in that layer from the injected finder and compares the
 * selection-criterion of each adjacent pair. Each criterion is rebuilt as a SelectionRule. First
 * its operands are parsed into a map from name to operand: field selections come first, then
 * binary operations over them. The rule's unary or binary operation is then resolved against that
 * map, and the two rules are compared with equals. Each mismatch adds one ERROR located at the
 * concurrency layer. The finder must be set before execute runs.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.SchedulingUnitFinder;
import cern.fesa.control.validation.internal.selection.BinaryOperation;
import cern.fesa.control.validation.internal.selection.FieldSelectionOperand;
import cern.fesa.control.validation.internal.selection.Operand;
import cern.fesa.control.validation.internal.selection.Operation;
import cern.fesa.control.validation.internal.selection.OperationOperand;
import cern.fesa.control.validation.internal.selection.SelectionRule;
import cern.fesa.control.validation.internal.selection.UnaryOperation;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Class for checking if a concurrency layer using per-device-group as threading-policy, can host
 * scheduling units with different selection criteria.
 *
 */
public class ConcurrencyLayerCriteriaRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrencyLayerCriteriaRule.class);
	/**
	 * Set by the one-argument constructor or the setter; if it is still null when execute reaches
	 * a per-device-group layer, the exception is caught and logged, and the errors found so far
	 * are returned.
	 */
	private SchedulingUnitFinder schedulingUnitFinder;

	public ConcurrencyLayerCriteriaRule(SchedulingUnitFinder schedulingUnitFinder) {
		this.schedulingUnitFinder = schedulingUnitFinder;
	}

	/**
	 * Leaves the finder null, so setSchedulingUnitFinder must be called before execute.
	 */
	public ConcurrencyLayerCriteriaRule() {

	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// This rule offers no automatic correction.
		return false;
	}

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		// Any exception stops the scan, but the errors added before it are still returned.
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DeployUnit) {
				DeployUnit du = (DeployUnit) entity;
				for (Element cl : du.getConcurrencyLayerElements()) {
					// Layers with any other threading-policy are skipped entirely.
					if (DeployUnit.ThreadingPolicy.PER_DEVICE_GROUP.equalsValue(cl.getAttribute("threading-policy"))) {
						//for this CL, check if included sus' selection criteria are equal
						List<Element> sus = schedulingUnitFinder.getIncludedSchedulingUnitElements(du, cl.getAttribute("name"));
						// With zero or one included unit the loop does not run. With units A, B, C
						// where A matches B and B differs from C, exactly one error is added,
						// naming B and C; if B also differs from A, two errors are added.
						for (int i = 0; i < sus.size() - 1; i++) {//will catch all possible differences
							Element su1 = sus.get(i);
							Element su2 = sus.get(i + 1);
							Element sc1 = XmlUtils.getFirstChildElement(su1, "selection-criterion");
							Element sc2 = XmlUtils.getFirstChildElement(su2, "selection-criterion");
							if (!selectionCriteriaEquivalent(sc1, sc2)) {
								String message = "Concurrency layer " + cl.getAttribute("name");
								message += " cannot host incompatible scheduling units " + su1.getAttribute("name");
								message += " and " + su2.getAttribute("name") + ". They must have the same selection-criterion,";
								message += " or the threading-policy must be changed to single.";
								// Line and column are given as -1; the error is located only
								// through the XPath of the layer element.
								errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(cl)));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Logged together with the stack trace; execute itself never throws.
			LOGGER.error("Could not execute selection-criteria rule", e);
		}
		return errors;
	}

	/**
	 * Checks whether two selection criteria define the same selection rule
	 */
	private boolean selectionCriteriaEquivalent(Element sc1, Element sc2) throws FesaException {
		// Two units without a criterion count as equivalent, and a unit that has one never matches
		// a unit that has none.
		if (sc1 == null && sc2 == null) {
			return true;
		}
		if ((sc1 == null) != (sc2 == null)) {
			return false;
		}
		// getElementsByTagName collects operand elements at any depth below the criterion, in
		// document order.
		Map<String, Operand> operands1 = buildOperands(sc1.getElementsByTagName("operand"));
		Map<String, Operand> operands2 = buildOperands(sc2.getElementsByTagName("operand"));
		SelectionRule rule1 = buildSelectionRule(XmlUtils.getFirstChildElement(sc1, "selection-rule"), operands1);
		SelectionRule rule2 = buildSelectionRule(XmlUtils.getFirstChildElement(sc2, "selection-rule"), operands2);

		// Operand names serve only as map keys and are never passed into the built objects, so
		// renaming operands alone does not make two criteria differ.
		return rule1.equals(rule2);
	}

	/**
	 * Builds a map of operand name to fields
	 */
	private Map<String, Operand> buildOperands(NodeList operands) throws FesaException {
		// Operands are keyed by their operand-name attribute; a repeated name overwrites the
		// earlier entry.
		Map<String, Operand> result = new HashMap<String, Operand>();
		//first define all basic operands
		for (int i = 0; i < operands.getLength(); i++) {
			Element operand = (Element) operands.item(i);
			Element operandContent = XmlUtils.getFirstChildElement(operand, "field-selection");
			if (operandContent != null) {
				// The first child element gives the kind of field reference, and the first child
				// of the child element at index 1 holds the value or the implicit marker.
				Element fieldRef = XmlUtils.getFirstChildElement(operandContent);
				Element fieldValue = XmlUtils.getFirstChildElement(XmlUtils.getChildElement(operandContent, 1));
				FieldSelectionOperand.FieldType fieldType;
				// The tag name selects the field type; any other tag throws, which aborts the
				// whole execute call for this entity.
				switch (fieldRef.getNodeName()) {
				case "field-ref":
					fieldType = FieldSelectionOperand.FieldType.NORMAL;
					break;
				case "base-field-ref":
					fieldType = FieldSelectionOperand.FieldType.BASE;
					break;
				case "hw-field-ref":
					fieldType = FieldSelectionOperand.FieldType.HW;
					break;
				default:
					throw new FesaException("Selection criterion: a field-ref has no field-name-ref");
				}
				String fieldName = fieldRef.getAttribute("field-name-ref");
				FieldSelectionOperand op;
				// An implicit value builds the operand without a selection value; any other
				// element supplies its value attribute.
				if (fieldValue.getNodeName().equals("implicit")) {//implicit requires to remove value
					op = new FieldSelectionOperand(fieldType, fieldName);
				} else {
					String selectionValue = fieldValue.getAttribute("value");
					op = new FieldSelectionOperand(fieldType, fieldName, selectionValue);
				}
				result.put(operand.getAttribute("operand-name"), op);
			}
		}
		//then compound operations with these basic operands
		//this approach can only allow to process compund operations that are to the right, and not to the left
		for (int i = 0; i < operands.getLength(); i++) {
			Element operand = (Element) operands.item(i);
			Element operation = XmlUtils.getFirstChildElement(operand, "binary-operation");
			if (operation != null) {
				BinaryOperation binaryOperation = buildBinaryOperationFromElement(operation, result);
				OperationOperand op = new OperationOperand(binaryOperation);
				result.put(operand.getAttribute("operand-name"), op);
			}
		}
		return result;
	}

	/**
	 * Builds a selection rule from an element and a map of operands
	 */
	private SelectionRule buildSelectionRule(Element ruleElement, Map<String, Operand> operands) throws FesaException {
		Operation operation;
		// A unary operation takes precedence when the rule has both kinds.
		Element unaryElement = XmlUtils.getFirstChildElement(ruleElement, "unary-operation");
		if (unaryElement != null) {//it is unary
			String operandName = unaryElement.getAttribute("operand-name-ref");
			operation = buildUnaryOperation(operandName, operands);
		} else {//then binary
			Element binaryElement = XmlUtils.getFirstChildElement(ruleElement, "binary-operation");
			operation = buildBinaryOperationFromElement(binaryElement, operands);
		}
		return new SelectionRule(operation);
	}

	/**
	 * Builds binary operation from type and operand names
	 */
	private BinaryOperation buildBinaryOperation(BinaryOperation.Type type, String[] operandNames, Map<String, Operand> operands) throws FesaException {
		Operand leftOperand, rightOperand;
		// Both names must be in the map before either is read, so a missing reference throws
		// instead of producing a null operand.
		if (operandNames.length != 2) {
			throw new FesaException("Cannot build binary operation with " + operandNames.length + " operands (expected 2).");
		} else {
			for (String operandName : operandNames){
				if(!operands.containsKey(operandName)){
					throw new FesaException("No operand named " + operandName + " was found");
				}
			}
			// operand1-name-ref becomes the left side and operand2-name-ref the right side.
			leftOperand = operands.get(operandNames[0]);
			rightOperand = operands.get(operandNames[1]);
		}
		return new BinaryOperation(type, leftOperand, rightOperand);
	}

	/**
	 * Builds binary operation from element
	 */
	private BinaryOperation buildBinaryOperationFromElement(Element operation, Map<String, Operand> operands) throws FesaException {
		String operationString = operation.getAttribute("operation");
		BinaryOperation.Type operationType;
		// Only the exact lowercase strings match; anything else, such as "AND", throws.
		switch (operationString) {
		case ("and"):
			operationType = BinaryOperation.Type.AND;
			break;
		case ("or"):
			operationType = BinaryOperation.Type.OR;
			break;
		default:
			throw new FesaException("Selection criterion: allowed operations are \"and\", \"or\", found:" + operationString);
		}
		String[] operandNames = { operation.getAttribute("operand1-name-ref"), operation.getAttribute("operand2-name-ref") };
		return buildBinaryOperation(operationType, operandNames, operands);
	}

	/**
	 * Builds unary operation from an operand name
	 */
	private UnaryOperation buildUnaryOperation(String operandName, Map<String, Operand> operands) throws FesaException {
		// An unknown name throws rather than wrapping a null operand.
		if(!operands.containsKey(operandName)){
			throw new FesaException("No operand named " + operandName + " was found");
		}
		return new UnaryOperation(operands.get(operandName));
	}

	/**
	 * @return the schedulingUnitFinder
	 */
	public SchedulingUnitFinder getSchedulingUnitFinder() {
		return schedulingUnitFinder;
	}

	/**
	 * @param schedulingUnitFinder the schedulingUnitFinder to set
	 */
	public void setSchedulingUnitFinder(SchedulingUnitFinder schedulingUnitFinder) {
		this.schedulingUnitFinder = schedulingUnitFinder;
	}

}
