package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * A charset that the JVM does not support.
 */
public class InvalidCharsetException extends ApplicationException {

	private String charset;

	public InvalidCharsetException(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}
}
