/*
 * Hands every caller the one RuntimeService made when this class loads.
 */
package coldfusion.server;

public class ServiceFactory {

	private static RuntimeService runtimeService = new RuntimeService();

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}
}
