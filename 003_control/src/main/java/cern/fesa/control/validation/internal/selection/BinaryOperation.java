package cern.fesa.control.validation.internal.selection;

/**
 * The conjunction or disjunction of two operands. As both are commutative, the order of the
 * operands does not matter to equality.
 */
public class BinaryOperation implements Operation {

	/**
	 * The binary operations
	 */
	public enum Type {
		AND, OR
	}

	private final Type type;
	private final Operand left;
	private final Operand right;

	/**
	 * @param type the operation
	 * @param left the first operand
	 * @param right the second operand
	 */
	public BinaryOperation(Type type, Operand left, Operand right) {
		this.type = type;
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BinaryOperation)) {
			return false;
		}
		BinaryOperation other = (BinaryOperation) obj;
		return type == other.type && ((left.equals(other.left) && right.equals(other.right))
				|| (left.equals(other.right) && right.equals(other.left)));
	}

	@Override
	public int hashCode() {
		// symmetric in the operands, as equality is
		return 31 * type.hashCode() + left.hashCode() + right.hashCode();
	}
}
