package coldfusion.filter;

import coldfusion.server.RuntimeService;

/**
 * The context of the request a page runs in.
 */
public class FusionContext {

	/**
	 * The settings of the application the page runs in, which take the place of the server's;
	 * null when the page runs in no application, as every page of this program does.
	 */
	public static RuntimeService getApplicationSettings() {
		return null;
	}
}
