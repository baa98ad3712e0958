/*
 * Implements a child tag of ZipTag that describes one source, content block or entry selection for
 * the parent's zip operation. Setters store the attributes, mostly trimmed. doStartTag then fills
 * unset values from the parent, checks the source for the zip action, normalizes the prefix,
 * builds a ZipFilter and hands a ZipParam to the parent through addZipParams. The body is skipped,
 * and release resets every field so a reused instance starts from the defaults.
 */
package coldfusion.tagext.zip;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.io.InvalidCharsetException;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class ZipParamTag extends ChildTag {

	private String source;
	private String entrypath;
	private Object filter;
	private String prefix;
	private boolean recurse = true;
	/**
	 * Records whether recurse was given explicitly, so an explicit false is kept instead of being
	 * replaced by the parent's value in doStartTag.
	 */
	private boolean recurseSet = false;
	private ZipTag parent;
	private ZipFilter zipFilter;
	private Object content;
	private String charset = null;
	private String password;
	private String encryptionAlgorithm;
	
	public ZipParamTag() {
		super(ZipTag.class);
	}
	
	@Override
	protected void setAncestor(Tag ancestor) {
		this.parent = (ZipTag)ancestor;
	}

	public String getSource()
	{
		return source;
	}
	public void setSource(String source) 
	{
		this.source = source.trim();
	}
	public String getEntrypath() 
	{
		return entrypath;
	}
	public void setEntrypath(String entrypath) 
	{
		this.entrypath = entrypath.trim();
	}
	public Object getFilter() 
	{
		return filter;
	}
	public void setFilter(Object filter) 
	{
		this.filter = filter;
	}
	public String getPrefix() 
	{
		return prefix;
	}
	public void setPrefix(String prefix) 
	{
		this.prefix = prefix.trim();
	}
	public boolean isRecurse() 
	{
		return recurse;
	}
	public void setRecurse(boolean recurse) 
	{
		this.recurse = recurse;
		this.recurseSet = true;
	}
	public Object getContent() 
	{
		return content;
	}
	public void setContent(Object content) 
	{
		this.content = content;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		charset = charset.trim();
		// An empty charset is ignored, leaving the field null so doStartTag inherits the parent's;
		// a name Charset.forName rejects becomes InvalidCharsetException.
		if (charset.length() > 0)
		{
			// Reject charsets the JVM does not support
		    try {
				Charset.forName(charset);
			} catch (Exception e) {
				throw new InvalidCharsetException(charset);
			}
			this.charset = charset;
		}
	}

	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password) 
	{
		this.password = password.trim();
	}

	public String getEncryptionAlgorithm()
	{
		return encryptionAlgorithm;
	}
	
	public void setEncryptionAlgorithm(String encryptionAlgorithm) 
	{
		this.encryptionAlgorithm = encryptionAlgorithm.trim();
	}

	
	public int doStartTag() throws JspException 
	{
		onTagStart();
		// A filter or entrypath may come from this tag or the parent but not both; these checks
		// run before validateSource may fill entrypath from the source.
		if ((filter != null) && (parent.getFilter() != null))
			throw new IllegalFilterException();
		if (filter == null)
			filter = parent.getFilter();
		if ((entrypath != null) && (parent.getEntrypath() != null))
			throw new IllegalPathException();
		if (entrypath == null)
			entrypath = parent.getEntrypath();
		validateSource();
		// The parent prefix is used only when none is set here or by validateSource; a directory
		// source "images" with no prefix ends as "images/", and with prefix "pics" ends as
		// "pics/images/".
		if ((prefix == null) || (prefix.length() == 0))
			prefix = parent.getPrefix();
		if ((prefix != null) && (prefix.length() > 0))
		{
			prefix = prefix.replace('\\', '/');
			if (prefix.charAt(prefix.length() - 1) != '/')
				prefix += "/";
		}
		if (!recurseSet)
			recurse = parent.isRecurse();
		if (charset == null)
			charset = parent.getCharset();
		if (password == null)
			password = parent.getPassword();
		if (encryptionAlgorithm == null)
			encryptionAlgorithm = parent.getEncryptionAlgorithm();
		
		zipFilter = new ZipFilter(filter, entrypath,  recurse);
		parent.addZipParams(new ZipParam(source, entrypath, prefix, zipFilter, content,
							charset, password, encryptionAlgorithm));
		return SKIP_BODY;
	}
	
	/**
	 * Applies only to the zip action. Source and content cannot both be set
	 * (IllegalStateException); with neither, the parent's source is taken or
	 * NoSourceSpecifiedException is thrown. A source given alongside a parent source must be
	 * relative and is resolved against it, and a source that does not exist raises
	 * InvalidSourceException.
	 */
	private void validateSource()
	{
		if (!parent.getAction().equalsIgnoreCase("zip"))
			return;
		if ((source == null) || (source.length() == 0))
		{
			if (content == null)
			{
				if ((parent.getSource() == null) || (parent.getSource().length() == 0 ))
					throw new NoSourceSpecifiedException();
				source = parent.getSource();
			}
		}
		else
		{
			if (content != null)
				throw new IllegalStateException();
			if (parent.getSource() != null)
			{
				if (new File(source).isAbsolute())
					throw new IllegalSourceException();

				// The source is resolved relative to the parent source. A directory
				// source is added to the prefix so its structure is kept in the zip.
				File srcFile = VFSFileFactory.getFileObject(parent.getSource(), source);
				if (srcFile.isDirectory())
				{
					prefix = prefix == null ? source : prefix + "/" + source;
				}
				// For a file source without an entrypath, the relative source becomes
				// the entrypath.
				else if (entrypath == null)
				{
					entrypath = source;
				}
				// Replaced only after the directory and entrypath decisions, which need the
				// relative form; for parent source "/data" and file "docs/a.txt", entrypath
				// becomes "docs/a.txt" and source the file's absolute path.
				source = srcFile.getAbsolutePath();
			}
			
			if (!VFSFileFactory.getFileObject(source).exists())
				throw new ZipTag.InvalidSourceException(source);
		}
	}
	
	public ZipFilter getZipFilter()
	{
		return zipFilter;
	}
	
	@Override
	public void release() 
	{
		this.source = null;
		this.entrypath = null;
		this.filter = null;
		this.prefix = null;
		this.recurse = true;
		this.recurseSet = false;
		this.parent = null;
		this.zipFilter = null;
		this.content = null;
		this.charset = null;
		this.password = null;
		this.encryptionAlgorithm = null;
		super.release();
		onTagEnd();
	}
	
	public static class NoSourceSpecifiedException extends ApplicationException {
	}
	
	public static class IllegalFilterException extends ApplicationException {
	}
	
	public static class IllegalPathException extends ApplicationException {
	}

	public static class IllegalSourceException extends ApplicationException {
	}
}
