/*
 * Extracts a zip archive into a folder and recreates its folder tree. Any entry that would resolve
 * outside that folder is refused.
 */
package com.talrenex.app.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压缩
 */
public class ZipFiles {
	/**
	 * Unpacks zipFile into folderPath, keeping the entries' folders. Returns 0 on success, 1 when
	 * the zip can't be read or written out, or an entry would land outside folderPath.
	 */
	public int upZipFile(File zipFile, String folderPath) {
		try (ZipFile zf = new ZipFile(zipFile)) {
			// The trailing separator stops a sibling folder such as out2 from passing the prefix
			// test for out.
			String root = new File(folderPath).getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zf.entries();
			// One buffer is reused for every entry.
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(folderPath, entry.getName());
				// Canonical paths resolve ".." and links, so an entry named "../x" fails here.
				// Files written before that entry stay on disk.
				if (!out.getCanonicalPath().startsWith(root)) {
					return 1;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// An archive may list files without their folder entries, so each file makes its
				// own parent folders.
				out.getParentFile().mkdirs();
				try (InputStream in = zf.getInputStream(entry);
						OutputStream os = new FileOutputStream(out)) {
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				}
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
	}
}
