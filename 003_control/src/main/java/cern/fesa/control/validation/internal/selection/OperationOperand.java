package cern.fesa.control.validation.internal.selection;

/**
 * An operand made of an operation over other operands.
 */
public class OperationOperand implements Operand {

	private final Operation operation;

	/**
	 * @param operation the operation
	 */
	public OperationOperand(Operation operation) {
		this.operation = operation;
	}

	/**
	 * @return the operation
	 */
	public Operation getOperation() {
		return operation;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof OperationOperand) && operation.equals(((OperationOperand) obj).operation);
	}

	@Override
	public int hashCode() {
		return operation.hashCode();
	}
}
