package coldfusion.tagext;

import javax.servlet.jsp.tagext.Tag;

/**
 * A tag that works inside an enclosing tag of a given class. When its parent is set, the nearest
 * enclosing tag of that class is handed to setAncestor, or null when there is none.
 */
public abstract class ChildTag extends GenericTag {

	private Class ancestorClass;

	public ChildTag(Class ancestorClass) {
		this.ancestorClass = ancestorClass;
	}

	@Override
	public void setParent(Tag parent) {
		super.setParent(parent);
		setAncestor(findAncestorWithClass(this, ancestorClass));
	}

	protected abstract void setAncestor(Tag ancestor);
}
