package cern.fesa.control.validation.internal.selection;

/**
 * An operand of a selection operation: a field selection or a compound operation. Operands are
 * equal when they select the same devices.
 */
public interface Operand {
}
