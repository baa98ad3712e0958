package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the files and streams of a path. No virtual file system is mounted in this program, so
 * every path is a local java.io.File.
 */
public class VFSFileFactory {

	public static File getFileObject(String path) {
		return new File(path);
	}

	public static File getFileObject(String parent, String child) {
		return new File(parent, child);
	}

	public static File getFileObject(File parent, String child) {
		return new File(parent, child);
	}

	/**
	 * True only when the path is a file on a virtual file system.
	 */
	public static boolean checkIfVFile(String path) {
		return getFileObject(path) instanceof VFile;
	}

	public static OutputStream getOutputStream(String path) throws FileNotFoundException {
		return new FileOutputStream(path);
	}

	public static OutputStream getOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	public static InputStream getInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}
}
