package norvetix.exceptions;

/**
 * Thrown when code that should never be reached has been called.
 */
public class UnreachableCodeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnreachableCodeException() {
		super();
	}
}
