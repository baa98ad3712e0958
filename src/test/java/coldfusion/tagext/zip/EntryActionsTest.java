/*
 * Tests actions list, unzip, delete, read and readBinary on archives that action zip first builds
 * in the temporary folder. Each test makes a source folder, zips it through the helper zip or run,
 * then plays an entry action and checks the rows, written files or page variable that come back.
 * Files made by folder hold their own relative path as text, so reading an entry back and
 * comparing it with its name shows which file came out.
 */
package coldfusion.tagext.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Actions list, unzip, delete, read and readBinary on archives made by action zip.
 */
public class EntryActionsTest extends ZipPageTestCase {

	/**
	 * Zips a folder named src holding the given files into out.zip and returns the archive's path.
	 */
	private String zip(String... files) throws Exception {
		String zip = path("out.zip");
		run("action=zip", "file=" + zip, "source=" + folder("src", files));
		return zip;
	}

	/**
	 * Reads a file under a folder of the temporary root as UTF-8, the charset folder writes in, so
	 * the text can be compared with the path the file was made with.
	 */
	private String text(String dir, String file) throws Exception {
		return new String(Files.readAllBytes(new File(path(dir), file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void listSelectsTheRows() throws Exception {
		String zip = zip("a.txt", "sub/b.xml", "sub/deep/c.txt");
		assertEquals(Arrays.asList("a.txt", "sub/b.xml", "sub/deep/c.txt"), names(zip));
		// Directory rows, ending in a slash, appear only with showDirectory=true; without it only
		// the three file entries are listed.
		assertEquals(Arrays.asList("a.txt", "sub/", "sub/b.xml", "sub/deep/", "sub/deep/c.txt"), names(zip, "showDirectory=true"));
		// entrypath narrows the rows to entries under sub, and recurse=false then drops
		// sub/deep/c.txt, one level further down.
		assertEquals(Arrays.asList("sub/b.xml"), names(zip, "entrypath=sub", "recurse=false"));
		assertEquals(Arrays.asList("sub/b.xml", "sub/deep/c.txt"), names(zip, "entrypath=sub"));
		// The filter keeps .txt entries at any depth, so sub/deep/c.txt is listed along with
		// a.txt.
		assertEquals(Arrays.asList("a.txt", "sub/deep/c.txt"), names(zip, "filter=*.txt"));
		// recurse=false with no entrypath keeps only the entries at the archive's root.
		assertEquals(Arrays.asList("a.txt"), names(zip, "recurse=false"));
	}

	@Test
	public void aFileThatIsNotAZipIsRejected() throws Exception {
		String bad = path("bad.zip");
		Files.write(new File(bad).toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		String src = folder("src", "a.txt");
		// The file holds plain text, and every action, adding to it with action zip included, is
		// expected to throw ZipUnsupportedFormatException.
		assertThrows(ZipTag.ZipUnsupportedFormatException.class, () -> run("action=zip", "file=" + bad, "source=" + src));
		assertThrows(ZipTag.ZipUnsupportedFormatException.class, () -> names(bad));
		assertThrows(ZipTag.ZipUnsupportedFormatException.class, () -> run("action=unzip", "file=" + bad, "destination=" + src));
		assertThrows(ZipTag.ZipUnsupportedFormatException.class, () -> run("action=delete", "file=" + bad, "entrypath=a.txt"));
	}

	@Test
	public void unzipWritesTheMatchedEntries() throws Exception {
		String zip = zip("a.txt", "sub/b.xml", "sub/deep/c.txt");
		run("action=unzip", "file=" + zip, "destination=" + folder("out"));
		assertEquals("sub/deep/c.txt", text("out", "sub/deep/c.txt"));

		Files.write(new File(path("out"), "a.txt").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
		// overwrite=false leaves the file written just above untouched, while overwrite=true in
		// the next run replaces it with the entry's text.
		run("action=unzip", "file=" + zip, "destination=" + path("out"), "overwrite=false");
		assertEquals("mine", text("out", "a.txt"));
		run("action=unzip", "file=" + zip, "destination=" + path("out"), "overwrite=true");
		assertEquals("a.txt", text("out", "a.txt"));

		// storepath=false writes each entry under its last name only, so sub/deep/c.txt lands as
		// flat/c.txt, and the filter keeps b.xml out.
		run("action=unzip", "file=" + zip, "destination=" + folder("flat"), "storepath=false", "filter=*.txt");
		assertEquals("sub/deep/c.txt", text("flat", "c.txt"));
		assertFalse(new File(path("flat"), "b.xml").exists());

		// The zipparam's entrypath and recurse choose the entries, so only sub/b.xml is written,
		// with its path kept.
		run("action=unzip", "file=" + zip, "destination=" + folder("some"), "zipparam", "entrypath=sub", "recurse=false");
		assertTrue(new File(path("some"), "sub/b.xml").exists());
		assertFalse(new File(path("some"), "a.txt").exists());
		assertFalse(new File(path("some"), "sub/deep/c.txt").exists());
	}

	@Test
	public void unzipTakesThePasswordOfTheMatchingParam() throws Exception {
		String zip = path("out.zip");
		run("action=zip", "file=" + zip, "source=" + folder("src", "a.txt"), "password=one");
		// k.txt gets password two, while n.txt's zipparam and the tag give no password, so n.txt
		// is stored unencrypted.
		run("action=zip", "file=" + zip, "zipparam", "content=K", "entrypath=k.txt", "password=two",
				"zipparam", "content=N", "entrypath=n.txt");

		// Each zipparam pairs a filter with the password for the entries it matches; n.txt needs
		// none.
		run("action=unzip", "file=" + zip, "destination=" + folder("out"),
				"zipparam", "filter=a.txt", "password=one", "zipparam", "filter=k.txt", "password=two", "zipparam", "filter=n.txt");
		assertEquals("K", text("out", "k.txt"));
		assertEquals("a.txt", text("out", "a.txt"));

		// With password one for every entry, k.txt cannot be opened and ZipExtractException is
		// thrown, yet the two assertions below expect a.txt and n.txt to have been written.
		assertThrows(ZipTag.ZipExtractException.class, () -> run("action=unzip", "file=" + zip, "destination=" + folder("wrong"), "password=one"));
		assertEquals("a.txt", text("wrong", "a.txt"));
		assertEquals("N", text("wrong", "n.txt"));
	}

	@Test
	public void unzipOverTheRatioRemovesThisRunsFiles() throws Exception {
		String src = folder("src", "a.txt");
		// A million zero bytes compress far below their size, so unzipping them goes past the
		// default ratio of 100 from RuntimeService.
		Files.write(new File(src, "zeros.bin").toPath(), new byte[1000000]);
		String zip = path("out.zip");
		run("action=zip", "file=" + zip, "source=" + src);

		assertThrows(ZipTag.ZipLimitException.class, () -> run("action=unzip", "file=" + zip, "destination=" + folder("out")));
		// The failed run leaves out empty, so any file it wrote before the limit was reached,
		// a.txt included, is expected to be removed.
		assertEquals(0, new File(path("out")).list().length);
		assertThrows(ZipTag.ZipLimitException.class, () -> run("action=unzip", "file=" + zip, "destination=" + path("out"), "maxUnzipRatio=10"));
		// A ratio of 10000 is high enough for the same archive, and zeros.bin comes out whole.
		run("action=unzip", "file=" + zip, "destination=" + path("out"), "maxUnzipRatio=10000");
		assertEquals(1000000, new File(path("out"), "zeros.bin").length());
	}

	@Test
	public void mistakesOfUnzip() throws Exception {
		String zip = path("slip.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry name climbs one level above whatever destination it is unzipped into.
			out.putNextEntry(new ZipEntry("../x.txt"));
			out.write('x');
		}
		String dest = folder("dest/out");
		assertThrows(ZipTag.InvalidZipEntryException.class, () -> run("action=unzip", "file=" + zip, "destination=" + dest));
		// dest is the parent of the destination, so no x.txt there shows the climbing entry was
		// refused before anything was written.
		assertFalse(new File(path("dest"), "x.txt").exists());
		assertThrows(ZipTag.InvalidDestinationException.class, () -> run("action=unzip", "file=" + zip, "destination=" + path("none")));
		// A ratio of zero is rejected as an attribute value before any entry is checked.
		assertThrows(ZipTag.InvalidUnzipRatioException.class, () -> run("action=unzip", "file=" + zip, "destination=" + dest, "maxUnzipRatio=0"));
	}

	@Test
	public void deleteRemovesTheMatchedEntries() throws Exception {
		String zip = zip("a.txt", "b.xml", "sub/c.txt", "sub/deep/d.txt");
		// Deleting entrypath sub removes entries at every depth under it, and the listing with
		// showDirectory shows no directory rows are left for sub.
		run("action=delete", "file=" + zip, "entrypath=sub");
		assertEquals(Arrays.asList("a.txt", "b.xml"), names(zip, "showDirectory=true"));
		// The entries that remain still read back with their own text after the archive is
		// rewritten.
		assertEquals("b.xml", read(zip, "b.xml"));
		run("action=delete", "file=" + zip, "zipparam", "filter=*.txt");
		assertEquals(Arrays.asList("b.xml"), names(zip));
		// With neither entrypath nor filter every entry would go, and the tag throws
		// DeleteAllEntriesException instead.
		assertThrows(ZipTag.DeleteAllEntriesException.class, () -> run("action=delete", "file=" + zip));
	}

	@Test
	public void readGivesTheEntrysText() throws Exception {
		String zip = path("out.zip");
		// The content is encoded as UTF-16 and encrypted with pw.
		run("action=zip", "file=" + zip, "password=pw", "zipparam", "content=h\u00e9", "entrypath=a/b.txt", "charset=UTF-16");
		// The backslash in the entry path finds a/b.txt, and charset UTF-16 decodes the bytes back
		// into the same two characters.
		assertEquals("h\u00e9", read(zip, "a\\b.txt", "charset=UTF-16", "password=pw"));
		// A wrong password is expected to end in ZipException or one of its subclasses.
		assertThrows(ZipTag.ZipException.class, () -> read(zip, "a/b.txt", "password=wrong"));
		assertThrows(ZipTag.ZipEntryNotFoundException.class, () -> read(zip, "a/none.txt"));
	}

	@Test
	public void readBinaryGivesTheEntrysBytes() throws Exception {
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)i;
		String src = folder("src");
		Files.write(new File(src, "all.bin").toPath(), bytes);
		String zip = path("out.zip");
		run("action=zip", "file=" + zip, "source=" + src);
		// Every byte value from 0 to 255 comes back unchanged, and the page variable v holds a
		// byte array.
		assertArrayEquals(bytes, (byte[])run("action=readBinary", "file=" + zip, "entrypath=all.bin", "variable=v"));
	}
}
