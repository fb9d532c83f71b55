package cern.fesa.model.exception;

/**
 * Checked exception raised by the FESA model and tooling when an operation on a FESA document or
 * project cannot be carried out.
 * 
 */
public class FesaException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Builds a new <code>FesaException</code> without message
     */
    public FesaException() {
        super();
    }

    /**
     * Builds a new <code>FesaException</code> with the specified message
     * 
     * @param message the detail message
     */
    public FesaException(final String message) {
        super(message);
    }

    /**
     * Builds a new <code>FesaException</code> with the specified message and cause
     * 
     * @param message the detail message
     * @param cause the cause of the exception
     */
    public FesaException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
