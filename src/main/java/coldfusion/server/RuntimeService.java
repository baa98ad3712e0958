package coldfusion.server;

/**
 * The server-wide settings of the runtime.
 */
public class RuntimeService {

	public static String defaultFileCharset = "UTF-8";

	/**
	 * How many times its own size an archive may unzip to.
	 */
	public int getMaxUnzipRatio() {
		return 100;
	}
}
