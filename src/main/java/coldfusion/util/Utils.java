package coldfusion.util;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Paths of the page a tag runs in.
 */
public class Utils {

	/**
	 * An absolute path is returned as it is; a relative one is resolved against the directory of
	 * the current page.
	 */
	public static String getFileFullPath(String path, PageContext pageContext) {
		if (new File(path).isAbsolute())
			return path;
		String page = pageContext.getServletContext().getRealPath(
				((HttpServletRequest)pageContext.getRequest()).getServletPath());
		return new File(new File(page).getParentFile(), path).getAbsolutePath();
	}

	/**
	 * The temp directory of the page's servlet context, ending in a separator.
	 */
	public static String getTempDir(PageContext pageContext) {
		File tempDir = (File)pageContext.getServletContext().getAttribute(ServletContext.TEMPDIR);
		return tempDir.getAbsolutePath() + File.separator;
	}
}
