package cern.fesa.control.validation.internal.selection;

/**
 * The selection rule of a scheduling unit's selection criterion. Two rules are equal when they
 * select the same devices: a unary operation on a compound operand is the same rule as that
 * compound operation.
 */
public class SelectionRule {

	private final Operation operation;

	/**
	 * @param operation the operation of the rule
	 */
	public SelectionRule(Operation operation) {
		this.operation = operation;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof SelectionRule) && selection(operation).equals(selection(((SelectionRule) obj).operation));
	}

	@Override
	public int hashCode() {
		return selection(operation).hashCode();
	}

	/**
	 * @return what the operation selects: the field selection or binary operation it comes down to
	 */
	private static Object selection(Operation operation) {
		if (operation instanceof UnaryOperation) {
			Operand operand = ((UnaryOperation) operation).getOperand();
			if (operand instanceof OperationOperand) {
				return selection(((OperationOperand) operand).getOperation());
			}
			return operand;
		}
		return operation;
	}
}
