/*
 * Turns zip archive entries into rows of a query table, so a zip listing can be read like a query
 * result. The constructor picks metadata with either a single Name column or nine columns. Each
 * addEntry overload fills one row, from either a java.util.zip ZipEntry or a zip4j FileHeader,
 * sized by the column count fixed at construction. Both overloads fill columns 0 to 7 in the same
 * order, but only the FileHeader form sets column 8, EncryptionAlgorithm; the ZipEntry form leaves
 * it null.
 */
package coldfusion.tagext.zip;

import coldfusion.runtime.OleDateTime;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;
import net.lingala.zip4j.util.Zip4jUtil;

public class ZipEntryTable extends QueryTable
{

	/**
	 * Fixed at construction and must agree with the metadata, since addEntry writes indexes 1 to 8
	 * only when this is false and each row array is sized from col_count.
	 */
	private boolean listNamesOnly;
	public ZipEntryTable(boolean listNamesOnly) {
		super();
		this.listNamesOnly = listNamesOnly;
		this.meta = new ZipEntryMetaData(listNamesOnly);
		col_count = meta.getColumnCount();
		col_names = meta.getColumnLabels();
	}
	
	public void addEntry(ZipEntry entry) {
		Object[] col_data = new Object[col_count];
		col_data[0] = entry.getName();
		if(!listNamesOnly) {
			String dirPath = entry.getName();
			// Directory is everything before the last slash: "docs/a/readme.txt" gives "docs/a",
			// while a top-level name like "readme.txt" or a name ending in a slash such as "docs/"
			// gives an empty string.
			int indexOfSlash = dirPath.lastIndexOf('/');
			if(indexOfSlash != -1)
			{
				if(indexOfSlash != dirPath.length() - 1 )
					dirPath = dirPath.substring(0, indexOfSlash);
				else
					dirPath = "";
			}
			else
			{
				dirPath = "";
			}
			col_data[1] = dirPath;
			col_data[2] = new Long(entry.getSize());
			col_data[3] = new Long(entry.getCompressedSize());
			col_data[4] = entry.isDirectory() ? "Directory" : "File";
			col_data[5] = new OleDateTime(entry.getTime());
			col_data[6] = entry.getComment();
			col_data[7] = new Long(entry.getCrc());
		}
		addRow(col_data);
	}
	
	public void addEntry(FileHeader entry) {
		Object[] col_data = new Object[col_count];
		col_data[0] = entry.getFileName();
		if(!listNamesOnly) {
			String dirPath = entry.getFileName();
			int indexOfSlash = dirPath.lastIndexOf('/');
			if(indexOfSlash != -1)
			{
				if(indexOfSlash != dirPath.length() - 1 )
					dirPath = dirPath.substring(0, indexOfSlash);
				else
					dirPath = "";
			}
			else
			{
				dirPath = "";
			}
			col_data[1] = dirPath;
			col_data[2] = new Long(entry.getUncompressedSize());
			col_data[3] = new Long(entry.getCompressedSize());
			col_data[4] = entry.isDirectory() ? "Directory" : "File";
			// The header keeps a DOS-format timestamp, so it is converted to Java milliseconds
			// before being wrapped as a date.
			col_data[5] = new OleDateTime(Zip4jUtil.dosToJavaTme(entry.getLastModFileTime()));
			col_data[6] = entry.getFileComment().trim();
			col_data[7] = new Long(entry.getCrc32());
			int encMethod = entry.getEncryptionMethod();
			String encryptionAlgorithm = "NA";
			// Unencrypted entries report "NA"; encrypted ones report "AES" for the AES method and
			// "Standard" for any other method.
			if (entry.isEncrypted())
			{
				if (encMethod == Zip4jConstants.ENC_METHOD_AES)
					encryptionAlgorithm = "AES";
				else
					encryptionAlgorithm = "Standard";
			}
			col_data[8] = encryptionAlgorithm;
		}
		addRow(col_data);
	}	
	
	static class ZipEntryMetaData extends QueryTableMetaData {

		public ZipEntryMetaData(boolean listNamesOnly) {
			// Labels, types and type names are parallel arrays indexed like the rows built in
			// addEntry, so a column added here must be added at the same index there.
			column_count = listNamesOnly ? 1 : 9;
			column_label = new String[column_count];
			column_label[0] = "Name";
			
			if(!listNamesOnly) {
				column_label[1] = "Directory";
				column_label[2] = "Size";
				column_label[3] = "CompressedSize";
				column_label[4] = "Type";
				column_label[5] = "DateLastModified";
				column_label[6] = "Comment";
				column_label[7] = "CRC";
				column_label[8] = "EncryptionAlgorithm";
			}		
			column_type = new int[column_count];
			column_type[0] = Types.VARCHAR;
			
			if(!listNamesOnly) {
				column_type[1] = Types.VARCHAR;
				column_type[2] = Types.BIGINT;
				column_type[3] = Types.BIGINT;
				column_type[4] = Types.VARCHAR;
				column_type[5] = Types.DATE;
				column_type[6] = Types.VARCHAR;
				column_type[7] = Types.BIGINT;
				column_type[8] = Types.VARCHAR;
			}
			
			column_case = new boolean[column_count];
			for(int i = 0; i < column_count; i ++)
				column_case[i] = false;
			
			column_type_names = new String[column_count];
			column_type_names[0] = "VARCHAR";
			
			if(!listNamesOnly) {
				column_type_names[1] = "VARCHAR";
				column_type_names[2] = "BIGINT";
				column_type_names[3] = "BIGINT";
				column_type_names[4] = "VARCHAR";
				column_type_names[5] = "DATE";
				column_type_names[6] = "VARCHAR";
				column_type_names[7] = "BIGINT";
				column_type_names[8] = "VARCHAR";
			}
		}

		@Override
		public boolean isCaseSensitive(int column) {
			return false;
		}
	}
}
