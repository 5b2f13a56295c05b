package com.obdera.oruxmaps.utilidades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip file (a KMZ, for instance), entries named by their path inside the
 * folder, or prefixed with the folder's own name when includeFolderName is set.
 */
public class ZipperUtil {

	public void compressDirectory(String directory, String zipFile, boolean includeFolderName) throws IOException {
		File dir = new File(directory);
		String prefix = includeFolderName ? dir.getName() + "/" : "";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addFolder(out, dir, prefix, new File(zipFile).getCanonicalPath());
		}
	}

	private void addFolder(ZipOutputStream out, File folder, String prefix, String zipPath) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) return;
		byte[] buffer = new byte[8192];
		for (File f : files) {
			if (f.getCanonicalPath().equals(zipPath)) continue;
			if (f.isDirectory()) {
				addFolder(out, f, prefix + f.getName() + "/", zipPath);
				continue;
			}
			out.putNextEntry(new ZipEntry(prefix + f.getName()));
			try (InputStream in = new FileInputStream(f)) {
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			out.closeEntry();
		}
	}
}
