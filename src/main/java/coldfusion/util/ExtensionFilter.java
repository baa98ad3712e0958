package coldfusion.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Accepts file names that fit a pattern, case ignored: '*' stands for any run of characters and
 * '?' for one. A bare extension such as "txt" stands for "*.txt".
 */
public class ExtensionFilter {

	private Pattern pattern;

	public ExtensionFilter(String filter) {
		if (filter.indexOf('*') == -1 && filter.indexOf('?') == -1 && filter.indexOf('.') == -1)
			filter = "*." + filter;
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < filter.length(); i++) {
			char c = filter.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean accept(File file) {
		return accept(file.getName());
	}

	public boolean accept(String name) {
		return pattern.matcher(name).matches();
	}
}
