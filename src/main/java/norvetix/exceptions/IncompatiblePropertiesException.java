package norvetix.exceptions;

/**
 * Thrown when the configured options, or the features of the problem, cannot be used together.
 */
public class IncompatiblePropertiesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IncompatiblePropertiesException() {
		super();
	}
}
