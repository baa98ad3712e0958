package coldfusion.util;

/**
 * Carries a checked exception through code that throws only unchecked ones.
 */
public class RuntimeWrapper extends RuntimeException {

	public RuntimeWrapper(Throwable cause) {
		super(cause);
	}
}
