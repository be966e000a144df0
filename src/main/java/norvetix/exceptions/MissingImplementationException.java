package norvetix.exceptions;

/**
 * Thrown when the operation is not implemented for this class.
 */
public class MissingImplementationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MissingImplementationException() {
		super();
	}

	public MissingImplementationException(String message) {
		super(message);
	}
}
