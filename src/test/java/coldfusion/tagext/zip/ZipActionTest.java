/*
 * Tests action zip through the page runner: new archives, adding to an existing one, zipparams and
 * passwords. Each test builds source folders in the temporary root, zips them with the tag's
 * attributes and zipparams, then reads the result back with actions list, read and readBinary.
 * Without overwrite=true, a run on an existing archive adds to it, so tests that repeat a run on
 * one archive either pass overwrite or check what was added.
 */
package coldfusion.tagext.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.InvalidCharsetException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Action zip: new archives, adding to one, zipparams and passwords.
 */
public class ZipActionTest extends ZipPageTestCase {

	@Test
	public void zipsAFolderAndListsItsEntries() throws Exception {
		String src = folder("src", "a.txt", "sub/b.xml");
		String zip = path("out.zip");
		run("action=zip", "file=" + zip, "source=" + src);

		QueryTable query = (QueryTable)run("action=list", "file=" + zip, "name=q");
		// The nine columns of the list query, in this order.
		assertArrayEquals(new String[] {"Name", "Directory", "Size", "CompressedSize", "Type",
				"DateLastModified", "Comment", "CRC", "EncryptionAlgorithm"}, query.getColumnNames());
		assertEquals(2, query.getRowCount());
		// The test does not rely on the order of the rows, so it finds the row of sub/b.xml first.
		int row = query.getField(0, 0).equals("sub/b.xml") ? 0 : 1;
		assertEquals("sub", query.getField(row, 1));
		// The Size is a Long of 9, the length of the text "sub/b.xml" that folder wrote into the
		// file.
		assertEquals(9L, query.getField(row, 2));
		assertEquals("File", query.getField(row, 4));
		// An unencrypted entry shows NA as its EncryptionAlgorithm.
		assertEquals("NA", query.getField(row, 8));
		assertEquals("a.txt", query.getField(1 - row, 0));
	}

	@Test
	public void attributesChooseAndNameTheEntries() throws Exception {
		String src = folder("src", "a.txt", "b.xml", "sub/c.txt");
		String zip = path("out.zip");
		// overwrite=true makes each run below replace the archive, so each listing shows only that
		// run's entries.
		String[] tag = {"action=zip", "file=" + zip, "overwrite=true"};

		run(concat(tag, "source=" + src, "recurse=false"));
		assertEquals(Arrays.asList("a.txt", "b.xml"), names(zip));
		run(concat(tag, "source=" + src, "filter=*.txt"));
		assertEquals(Arrays.asList("a.txt", "sub/c.txt"), names(zip));
		// The filter is a comma-separated list; the bare "txt" stands for "*.txt", and prefix puts
		// every entry under p/.
		run(concat(tag, "source=" + src, "filter=txt,*.xml", "prefix=p"));
		assertEquals(Arrays.asList("p/a.txt", "p/b.xml", "p/sub/c.txt"), names(zip));
		run(concat(tag, "source=" + src, "storepath=false"));
		assertEquals(Arrays.asList("a.txt", "b.xml", "c.txt"), names(zip));
		// A single file as source becomes one entry under its own name, without the folders above
		// it.
		run(concat(tag, "source=" + src + "/sub/c.txt"));
		assertEquals(Arrays.asList("c.txt"), names(zip));
	}

	@Test
	public void mistakesOfTheZipTag() throws Exception {
		String src = folder("src", "a.txt");
		String zip = path("out.zip");
		assertThrows(ZipTag.InvalidSourceException.class, () -> run("action=zip", "file=" + zip, "source=" + path("none")));
		// Neither a source nor a zipparam gives the tag anything to zip.
		assertThrows(ZipTag.NoSourceSpecifiedException.class, () -> run("action=zip", "file=" + zip));
		// The filter matches no file, so the archive would hold no entries and
		// EmptyZipFileException is thrown.
		assertThrows(ZipTag.EmptyZipFileException.class, () -> run("action=zip", "file=" + zip, "source=" + src, "filter=*.xml"));
		// The archive's folder does not exist, and a blank file name in the next line is rejected
		// the same way.
		assertThrows(ZipTag.InvalidFileException.class, () -> run("action=zip", "file=" + path("none/out.zip"), "source=" + src));
		assertThrows(ZipTag.InvalidFileException.class, () -> run("action=zip", "file= ", "source=" + src));
	}

	@Test
	public void addingKeepsTheEntriesAndReplacesThoseOfTheSameName() throws Exception {
		String zip = path("out.zip");
		// The first zipparam has no attributes and the test expects the run to accept it.
		run("action=zip", "file=" + zip, "source=" + folder("one", "a.txt", "c.txt", "sub/b.txt"), "zipparam", "zipparam", "content=first", "entrypath=n/x.txt");
		String two = folder("two", "a.txt", "c.txt");
		// No overwrite, so this run adds to the archive: entries of the same name are replaced and
		// sub/b.txt from folder one is kept.
		run("action=zip", "file=" + zip, "source=" + two, "zipparam", "content=second", "entrypath=n/x.txt",
				"zipparam", "source=c.txt", "entrypath=docs/d.txt", "zipparam", "source=a.txt");

		assertEquals(Arrays.asList("a.txt", "c.txt", "docs/d.txt", "n/x.txt", "sub/b.txt"), names(zip));
		assertEquals("second", read(zip, "n/x.txt"));
		assertEquals("c.txt", read(zip, "docs/d.txt"));
	}

	@Test
	public void zipparamsAddSeveralSources() throws Exception {
		// Relative zipparam sources such as sub and a.txt below are taken under the tag's source
		// folder, since a.txt exists only there.
		String src = folder("src", "a.txt", "sub/c.txt", "sub/d.xml", "other/e.txt");
		String zip = path("out.zip");
		// ISO-8859-1 encodes the two characters as two bytes, as the readBinary length below
		// checks.
		run("action=zip", "file=" + zip, "source=" + src,
				"zipparam", "content=h\u00e9", "entrypath=t/l.txt", "charset=ISO-8859-1",
				"zipparam", "content=h\u00e9", "entrypath=t/u.txt",
				"zipparam", "source=sub",
				"zipparam", "source=other/e.txt",
				"zipparam", "source=a.txt", "entrypath=docs/b.txt");
		// With zipparams present, the tag's source is not zipped whole: a.txt appears only as
		// docs/b.txt.
		assertEquals(Arrays.asList("docs/b.txt", "other/e.txt", "sub/c.txt", "sub/d.xml", "t/l.txt", "t/u.txt"), names(zip));
		assertEquals(2, ((byte[])run("action=readBinary", "file=" + zip, "entrypath=t/l.txt", "variable=v")).length);
		assertEquals("h\u00e9", read(zip, "t/u.txt"));
		assertEquals("a.txt", read(zip, "docs/b.txt"));

		// Each zipparam keeps its own filter, prefix and recurse: the first adds only d.xml under
		// p/, the second only a.txt from the top of src.
		run("action=zip", "file=" + zip, "overwrite=true",
				"zipparam", "source=" + src + "/sub", "filter=*.xml", "prefix=p",
				"zipparam", "source=" + src, "recurse=false");
		assertEquals(Arrays.asList("a.txt", "p/d.xml"), names(zip));
	}

	@Test
	public void mistakesOfTheZipparams() throws Exception {
		String src = folder("src", "a.txt");
		String[] tag = {"action=zip", "file=" + path("out.zip"), "source=" + src};
		assertThrows(ZipParamTag.IllegalFilterException.class, () -> run(concat(tag, "filter=*.txt", "zipparam", "filter=*.xml")));
		assertThrows(ZipParamTag.IllegalPathException.class, () -> run(concat(tag, "entrypath=a", "zipparam", "entrypath=b")));
		assertThrows(ZipParamTag.IllegalSourceException.class, () -> run(concat(tag, "zipparam", "source=" + src + "/a.txt")));
		// A zipparam with both source and content is expected to throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> run(concat(tag, "zipparam", "source=a.txt", "content=x", "entrypath=x")));
		assertThrows(InvalidCharsetException.class, () -> run(concat(tag, "zipparam", "charset=none", "content=x", "entrypath=x")));
		// An unknown charset on the tag itself is rejected as it is on a zipparam.
		assertThrows(InvalidCharsetException.class, () -> run(concat(tag, "charset=none")));
	}

	@Test
	public void passwordsEncryptTheEntries() throws Exception {
		String zip = path("out.zip");
		// No encryptionAlgorithm is given, and the listing below shows a.txt encrypted with AES.
		run("action=zip", "file=" + zip, "source=" + folder("src", "a.txt"), "password=pw");
		// The tag's password two reaches the zipparams that give none, while password= with no
		// value on the last leaves n.txt unencrypted.
		run("action=zip", "file=" + zip, "password=two",
				"zipparam", "content=S", "entrypath=s.txt", "encryptionAlgorithm=standard",
				"zipparam", "content=K", "entrypath=k.txt", "encryptionAlgorithm=aes-128",
				"zipparam", "content=N", "entrypath=n.txt", "password=");

		QueryTable query = (QueryTable)run("action=list", "file=" + zip, "name=q");
		Map<Object, Object> algorithms = new HashMap<Object, Object>();
		for (int row = 0; row < query.getRowCount(); row++)
			algorithms.put(query.getField(row, 0), query.getField(row, 8));
		assertEquals("AES", algorithms.get("a.txt"));
		assertEquals("Standard", algorithms.get("s.txt"));
		assertEquals("AES", algorithms.get("k.txt"));
		assertEquals("NA", algorithms.get("n.txt"));
		assertEquals("a.txt", read(zip, "a.txt", "password=pw"));
		assertEquals("S", read(zip, "s.txt", "password=two"));
		assertEquals("K", read(zip, "k.txt", "password=two"));
		assertEquals("N", read(zip, "n.txt"));
		// An algorithm name the tag does not know is rejected with InvalidEncryptionAlgorithm.
		assertThrows(ZipTag.InvalidEncryptionAlgorithm.class, () -> run("action=zip", "file=" + zip, "password=pw",
				"encryptionAlgorithm=rot13", "zipparam", "content=x", "entrypath=x.txt"));
	}

	/**
	 * Appends more to a copy of words, so a shared tag array is reused across runs unchanged;
	 * {"a","b"} with "c" gives {"a","b","c"}.
	 */
	private static String[] concat(String[] words, String... more) {
		String[] all = Arrays.copyOf(words, words.length + more.length);
		System.arraycopy(more, 0, all, words.length, more.length);
		return all;
	}
}
