package example;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.zip.ZipParamTag;
import coldfusion.tagext.zip.ZipTag;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Plays a page that holds one zip tag, in the directory this program runs from. The words are the
 * zip tag's attributes as name=value; each word zipparam opens a child tag, and the words after it
 * are that child's attributes. The page variable the tag fills is printed.
 */
public class ZipPage {

	public static void main(String[] args) throws Exception {
		Object result;
		try {
			result = run(args);
		} catch (Exception e) {
			System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			System.exit(1);
			return;
		}
		if (result instanceof QueryTable) {
			QueryTable query = (QueryTable)result;
			System.out.println(String.join("\t", query.getColumnNames()));
			for (int row = 0; row < query.getRowCount(); row++) {
				StringBuilder line = new StringBuilder();
				for (int column = 0; column < query.getColumnNames().length; column++)
					line.append(column == 0 ? "" : "\t").append(query.getField(row, column));
				System.out.println(line);
			}
		} else if (result instanceof byte[]) {
			System.out.write((byte[])result);
			System.out.flush();
		} else if (result != null) {
			System.out.println(result);
		}
	}

	/**
	 * Runs the tags through their life as the page runtime does and returns the page variable that
	 * the zip tag's name or variable attribute names.
	 */
	public static Object run(String... args) throws JspException {
		MockServletContext servletContext = new MockServletContext("file:" + new File("").getAbsolutePath());
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setServletPath("/page");
		MockPageContext pageContext = new MockPageContext(servletContext, request);

		List<List<String>> tags = new ArrayList<List<String>>();
		tags.add(new ArrayList<String>());
		for (String word : args) {
			if (word.equalsIgnoreCase("zipparam"))
				tags.add(new ArrayList<String>());
			else
				tags.get(tags.size() - 1).add(word);
		}

		ZipTag zip = new ZipTag();
		zip.setPageContext(pageContext);
		zip.setParent(null);
		setAttributes(zip, tags.get(0));
		if (zip.doStartTag() == BodyTag.EVAL_BODY_BUFFERED) {
			for (List<String> attributes : tags.subList(1, tags.size())) {
				ZipParamTag param = new ZipParamTag();
				param.setPageContext(pageContext);
				param.setParent(zip);
				setAttributes(param, attributes);
				param.doStartTag();
				param.doEndTag();
				param.release();
			}
			zip.doAfterBody();
		}
		zip.doEndTag();
		String variable = zip.getName() != null ? zip.getName() : zip.getVariable();
		Object result = variable == null ? null : pageContext.getAttribute(variable);
		zip.release();
		return result;
	}

	/**
	 * Calls the setter of each name=value attribute, the name matched with case ignored and the
	 * value converted to the setter's type.
	 */
	private static void setAttributes(Tag tag, List<String> attributes) {
		for (String attribute : attributes) {
			int equals = attribute.indexOf('=');
			if (equals == -1)
				throw new IllegalArgumentException("not name=value: " + attribute);
			String name = attribute.substring(0, equals);
			String value = attribute.substring(equals + 1);
			Method setter = Arrays.stream(tag.getClass().getMethods())
					.filter(m -> m.getName().equalsIgnoreCase("set" + name) && m.getParameterCount() == 1)
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no attribute " + name));
			Class<?> type = setter.getParameterTypes()[0];
			try {
				if (type == boolean.class)
					setter.invoke(tag, Boolean.valueOf(value));
				else if (type == int.class)
					setter.invoke(tag, Integer.valueOf(value));
				else
					setter.invoke(tag, value);
			} catch (InvocationTargetException e) {
				throw (RuntimeException)e.getCause();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
