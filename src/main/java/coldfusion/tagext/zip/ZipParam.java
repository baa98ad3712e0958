/*
 * Holds the settings of one zip parameter after they are merged with the parent tag's defaults, so
 * the parent can process each parameter later through plain getters and setters. getContentBytes
 * turns the stored content into bytes, and the file field is set only through setFile, never by a
 * constructor.
 */
package coldfusion.tagext.zip;

import java.io.File;
import java.io.UnsupportedEncodingException;

class ZipParam {

	private String source;
	private String entrypath;
	private String prefix;
	private ZipFilter zipFilter;
	private Object content;
	private String charset = null;
	private String password;
	private String encryptionAlgorithm;
	private File file;
	
	public ZipParam(String source, String entrypath, String prefix, ZipFilter zipFilter, 
			Object content, String charset, String password, String encryptionAlgorithm)
	{
		this.source = source;
		this.entrypath = entrypath;
		this.prefix = prefix;
		this.zipFilter = zipFilter;
		this.content = content;
		this.charset = charset;
		this.password = password;
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
	
	public ZipParam() {}
	public String getSource()
	{
		return source;
	}
	public void setSource(String source) 
	{
		this.source = source;
	}
	public String getEntrypath() {
		return entrypath;
	}
	public String getPrefix() {
		return prefix;
	}
	public ZipFilter getZipFilter() {
		return zipFilter;
	}
	public Object getContent() {
		return content;
	}
	public String getCharset() {
		return charset;
	}
	
	/**
	 * Null content gives null and a byte array is returned unchanged; any other value is converted
	 * with toString and encoded with the stored charset name, which raises
	 * UnsupportedEncodingException when that name is unknown.
	 */
	public byte[] getContentBytes() throws UnsupportedEncodingException
	{
		if(content == null)
			return null;
		else if(content instanceof byte[])
			return (byte[])content;
		else
		{
			String strContent = content.toString();
			return strContent.getBytes(charset);
		}
	}
	public void setContent(Object content) {
		this.content = content;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password) 
	{
		this.password = password;
	}
	public String getEncryptionAlgorithm()
	{
		return encryptionAlgorithm;
	}
	public void setEncryptionAlgorithm(String encryptionAlgorithm) 
	{
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
