package coldfusion.runtime;

/**
 * A mistake in how a page uses a tag, or a failure of the work the tag does.
 */
public class ApplicationException extends RuntimeException {

	public ApplicationException() {
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
