package coldfusion.vfs;

import java.io.File;

/**
 * A file on a virtual file system, holding that system's file object. No virtual file system is
 * mounted in this program, so VFSFileFactory never hands one out.
 */
public class VFile extends File {

	private File fileObject;

	public VFile(File fileObject) {
		super(fileObject.getPath());
		this.fileObject = fileObject;
	}

	public File getFileObject() {
		return fileObject;
	}
}
