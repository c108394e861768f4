package com.dalmevan.manga_reader.masters.downloads;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive (also .CBZ and .CBR) into a folder, which is created if needed. Entry
 * paths are flattened to their file names, since readers list only the plain files of the folder.
 */
public class Decompress {
	private final String zipFile;
	private final String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		File dir = new File(location);
		dir.mkdirs();
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			byte[] data = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
				try {
					int count;
					while ((count = zin.read(data)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					out.close();
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
