package cern.fesa.control.validation.internal.selection;

/**
 * An operation of a selection rule over its operands. Operations are equal when they select the
 * same devices.
 */
public interface Operation {
}
