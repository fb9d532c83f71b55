package cern.fesa.control.validation.internal.selection;

/**
 * The operation that selects what its single operand selects.
 */
public class UnaryOperation implements Operation {

	private final Operand operand;

	/**
	 * @param operand the operand
	 */
	public UnaryOperation(Operand operand) {
		this.operand = operand;
	}

	/**
	 * @return the operand
	 */
	public Operand getOperand() {
		return operand;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UnaryOperation) && operand.equals(((UnaryOperation) obj).operand);
	}

	@Override
	public int hashCode() {
		return operand.hashCode();
	}
}
