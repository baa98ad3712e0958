/*
 * Stand-in for the zip library's adapter of a file on a virtual file system, which zip4j 1.3.3
 * lacks: a plain java.io.File at the path of the file object it is made from.
 */
package net.lingala.zip4j.io;

import java.io.File;

public class VFile extends File {

	public VFile(File fileObject) {
		super(fileObject.getPath());
	}
}
