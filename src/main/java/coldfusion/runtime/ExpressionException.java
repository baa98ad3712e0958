package coldfusion.runtime;

/**
 * A value a page gives that the tag cannot use.
 */
public class ExpressionException extends RuntimeException {
}
