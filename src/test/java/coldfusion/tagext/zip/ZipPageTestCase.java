package coldfusion.tagext.zip;

import coldfusion.sql.QueryTable;

import example.ZipPage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tags through the start, on files made in a temporary folder.
 */
abstract class ZipPageTestCase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	String path(String name) {
		return new File(temp.getRoot(), name).getPath();
	}

	/**
	 * Makes a folder holding the given files, each of which contains its own path.
	 */
	String folder(String name, String... files) throws IOException {
		new File(path(name)).mkdirs();
		for (String file : files) {
			File f = new File(path(name), file);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), file.getBytes(StandardCharsets.UTF_8));
		}
		return path(name);
	}

	Object run(String... words) throws Exception {
		return ZipPage.run(words);
	}

	/**
	 * The sorted names that action list gives for the archive, with the further attributes given.
	 */
	List<String> names(String zip, String... attributes) throws Exception {
		List<String> words = new ArrayList<String>(Arrays.asList("action=list", "file=" + zip, "name=q"));
		words.addAll(Arrays.asList(attributes));
		QueryTable query = (QueryTable)run(words.toArray(new String[0]));
		List<String> names = new ArrayList<String>();
		for (int row = 0; row < query.getRowCount(); row++)
			names.add((String)query.getField(row, 0));
		Collections.sort(names);
		return names;
	}

	String read(String zip, String entry, String... attributes) throws Exception {
		List<String> words = new ArrayList<String>(Arrays.asList("action=read", "file=" + zip, "entrypath=" + entry, "variable=v"));
		words.addAll(Arrays.asList(attributes));
		return (String)run(words.toArray(new String[0]));
	}
}
