/*
 * Creates or overwrites zipFile and copies each listed file into it, in array order, through one
 * reused 8192-byte buffer.
 */
package com.dalmevan.manga_reader.masters.downloads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive (also used for the .CBZ and .CBR extensions). Entries are
 * flat: each holds only the file name.
 */
public class Compress {
	private static final int BUFFER = 8192;
	private final String[] files;
	private final String zipFile;

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			byte[] data = new byte[BUFFER];
			for (String file : files) {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
				try {
					// Only the last path segment is kept, so two inputs with the same name in
					// different folders give the same entry name, which ZipOutputStream rejects
					// with an exception.
					out.putNextEntry(new ZipEntry(new File(file).getName()));
					int count;
					while ((count = in.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					out.closeEntry();
				} finally {
					in.close();
				}
			}
		} finally {
			// Closing the outer stream writes the end of the archive and closes the file, even
			// when a read fails partway.
			out.close();
		}
	}
}
