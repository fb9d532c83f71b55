package cern.fesa.control.validation.internal.selection;

import java.util.Objects;

/**
 * An operand that selects devices by the value of a field: a given value, or the value implicit
 * in the selection.
 */
public class FieldSelectionOperand implements Operand {

	/**
	 * The kinds of field a selection refers to
	 */
	public enum FieldType {
		NORMAL, BASE, HW
	}

	private final FieldType fieldType;
	private final String fieldName;
	private final String value;

	/**
	 * Builds an operand that selects on the implicit value of a field
	 *
	 * @param fieldType the kind of field
	 * @param fieldName the name of the field
	 */
	public FieldSelectionOperand(FieldType fieldType, String fieldName) {
		this(fieldType, fieldName, null);
	}

	/**
	 * Builds an operand that selects on a value of a field
	 *
	 * @param fieldType the kind of field
	 * @param fieldName the name of the field
	 * @param value the selected value, <code>null</code> for the implicit value
	 */
	public FieldSelectionOperand(FieldType fieldType, String fieldName, String value) {
		this.fieldType = fieldType;
		this.fieldName = fieldName;
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FieldSelectionOperand)) {
			return false;
		}
		FieldSelectionOperand other = (FieldSelectionOperand) obj;
		return fieldType == other.fieldType && Objects.equals(fieldName, other.fieldName) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldType, fieldName, value);
	}
}
