package coldfusion.runtime;

import java.util.Date;

/**
 * A date and time value of a page.
 */
public class OleDateTime extends Date {

	public OleDateTime(long millis) {
		super(millis);
	}
}
