/*
 * Writes a set of files into one zip archive, copying each through a 4096-byte buffer.
 */
package com.calvilor.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManager {

	// We'll use a buffer size of 4K
	public static final int BUFFER_SIZE = 4096;

	/*
	 * Zips the given files into zipFileName, each entry named after the
	 * file's base name.
	 */
	public void zip(String[] _files, String zipFileName) throws Exception {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(
					new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < _files.length; i++) {
				FileInputStream fi = new FileInputStream(_files[i]);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				// Entry names drop everything up to the last '/', so two inputs with the same base
				// name give duplicate entry names, which ZipOutputStream rejects with a
				// ZipException.
				ZipEntry entry = new ZipEntry(
						_files[i].substring(_files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			// Closing finishes the archive by writing its central directory.
			out.close();
		} catch (Exception e) {
			throw e;
		}
	}
}
