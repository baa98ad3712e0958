package coldfusion.tagext;

import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of a tag. The page runtime hands it the page context and runs it through the tag life;
 * onTagStart and onTagEnd mark where a tag's work begins and ends.
 */
public abstract class GenericTag extends BodyTagSupport {

	protected void onTagStart() {
	}

	protected void onTagEnd() {
	}
}
