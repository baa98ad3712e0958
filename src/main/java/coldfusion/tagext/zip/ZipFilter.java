package coldfusion.tagext.zip;

import coldfusion.util.ExtensionFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.model.FileHeader;

/**
 * Selects files or zip entries by three rules: location under a zipped path, depth (recurse), and
 * a list of extensions.
 */
public class ZipFilter implements FileFilter {
	
	private List filterList;
	private String pathFilter;
	private boolean recurse;

	/** 
	 * Creates the filter list, set the path and the recurse flag 
	 * @param filter can be null, String containing comma separated list of extensions
	 * to filter or a List containing the extensions to filter
	 * @param path can be null.  When not null only files under the specified zipped 
	 * path will be filtered.
	 * @param recurse when false only files directly under the specified zipped path will
	 * be filtered.  When true all files under the specified zipped path will be filtered.
	 */
	public ZipFilter(Object filter, String path, boolean recurse)
	{
		if (filter != null)
		{
			filterList = new ArrayList();
			if (filter instanceof String)
			{
				// For example "txt, xml" becomes two ExtensionFilters, "txt" and "xml", each
				// trimmed.
				String[] filters = ((String)filter).trim().split(",");
				for (int i = 0; i < filters.length; i++)
				{
					filterList.add(new ExtensionFilter(filters[i].trim()));
				}
			}
			else if (filter instanceof List)
			{
				for (int i = 0; i < ((List)filter).size(); i++)
				{
					// Every element of the List must be a String, or the cast throws
					// ClassCastException.
					filterList.add(new ExtensionFilter(((String)((List)filter).get(i)).trim()));
				}
			}
		}
		if (path != null)
			pathFilter = path.replace('\\', '/').toLowerCase();
		this.recurse = recurse;
	}

	public boolean accept(File pathname)
	{
		// Directories are accepted only when recursing.
		if (pathname.isDirectory())
			return recurse;
		// Without an extension list, every non-directory file is accepted.
		if (filterList == null)
			return true;
		for (int i = 0; i < filterList.size(); i++)
		{
			ExtensionFilter extFilter = (ExtensionFilter)filterList.get(i);
			if (extFilter.accept(pathname))
				return true;
		}
		return false;
	}
	
	/**
	 * @param zipEntry
	 * @return true when pathFilter is empty, equals the entry name or the entry lies
	 * directly under the path; for entries deeper under the path the recurse flag is
	 * returned; false otherwise
	 */
	private boolean matchesPathFilter(FileHeader zipEntry)
	{
		if ((pathFilter == null) || (pathFilter.length() == 0))
			return true;

		// If the entry name matches the path exactly then it's a match.
		if (zipEntry.getFileName().equalsIgnoreCase(pathFilter))
			return true;
		
		// Does the zipped entry begin with the path name followed by a forward slash?
		String entryName = zipEntry.getFileName().toLowerCase();
		// The trailing '/' is required. With path "docs", "docs/a.txt" matches, "docsx/a.txt" does
		// not, and "docs/sub/b.txt" returns recurse.
		if (entryName.startsWith(pathFilter + "/"))
		{
			String remainingName = entryName.substring(pathFilter.length() + 1);
			if (remainingName.indexOf('/') != -1)
				return recurse;
			else
				return true;
		}
		else
			return false;
	}
	
	public boolean accept(FileHeader zipEntry)
	{
		if (!matchesPathFilter(zipEntry))
			return false;

		// If the path filter is empty and we are not recursing then the file name cannot 
		// contain a "/".
		if (((pathFilter == null) || (pathFilter.length() == 0)))
		{
			// With no path filter and recurse false, only top-level names pass. A name whose only
			// '/' is its last character ("dir/") passes, but "dir/a.txt" does not.
			int index = zipEntry.getFileName().indexOf('/');
			if (!recurse && ((index != -1) && (index != zipEntry.getFileName().length() - 1)))
				return false;
		}
		
		if (filterList == null)
			return true;
		// Extensions are tested against the last name segment only, so directory names never
		// affect the match.
		String name = getFileName(zipEntry);
		for (int i = 0; i < filterList.size(); i++)
		{
			ExtensionFilter extFilter = (ExtensionFilter)filterList.get(i);
			if (extFilter.accept(name))
				return true;
		}
		return false;		
	}
	
	/**
	 * For example "a/b/c.txt" gives "c.txt", and a directory entry "a/b/" gives "".
	 */
	private String getFileName(FileHeader zipEntry)
	{
		String name = zipEntry.getFileName();
		int index = name.lastIndexOf('/');
		if (index != -1)
			name = name.substring(index + 1);
		return name;
	}

	/**
	 * @param zipEntry
	 * @return true when pathFilter is empty, equals the entry name or the entry lies
	 * directly under the path; for entries deeper under the path the recurse flag is
	 * returned; false otherwise
	 */
	private boolean matchesPathFilter(ZipEntry zipEntry)
	{
		if ((pathFilter == null) || (pathFilter.length() == 0))
			return true;

		// If the entry name matches the path exactly then it's a match.
		if (zipEntry.getName().equalsIgnoreCase(pathFilter))
			return true;
		
		// Does the zipped entry begin with the path name followed by a forward slash?
		String entryName = zipEntry.getName().toLowerCase();
		if (entryName.startsWith(pathFilter + "/"))
		{
			String remainingName = entryName.substring(pathFilter.length() + 1);
			if (remainingName.indexOf('/') != -1)
				return recurse;
			else
				return true;
		}
		else
			return false;
	}
	
	/**
	 * Same rules as the FileHeader overload. Keep the two in step.
	 */
	public boolean accept(ZipEntry zipEntry)
	{
		if (!matchesPathFilter(zipEntry))
			return false;

		// If the path filter is empty and we are not recursing then the file name cannot 
		// contain a "/".
		if (((pathFilter == null) || (pathFilter.length() == 0)))
		{
			int index = zipEntry.getName().indexOf('/');
			if (!recurse && ((index != -1) && (index != zipEntry.getName().length() - 1)))
				return false;
		}
		
		if (filterList == null)
			return true;
		String name = getFileName(zipEntry);
		for (int i = 0; i < filterList.size(); i++)
		{
			ExtensionFilter extFilter = (ExtensionFilter)filterList.get(i);
			if (extFilter.accept(name))
				return true;
		}
		return false;		
	}
	
	private String getFileName(ZipEntry zipEntry)
	{
		String name = zipEntry.getName();
		int index = name.lastIndexOf('/');
		if (index != -1)
			name = name.substring(index + 1);
		return name;
	}
}
