/*
 * Empties a folder tree depth-first, deleting children before their parent.
 */
package com.talrenex.app.common;

import java.io.File;

/**
 * 删除文件
 */
public class DeleteFile {
	/**
	 * Deletes every file and folder under path, keeping path itself. True when nothing under it
	 * is left (also when path does not exist).
	 */
	public static boolean delAllFile(String path) {
		// listFiles returns null when path is missing or is not a folder, and the null check turns
		// that into an immediate true.
		File[] files = new File(path).listFiles();
		boolean ok = true;
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// The folder is emptied first because File.delete fails on a non-empty folder.
					ok &= delAllFile(f.getPath());
				}
				// &= keeps going after a failed delete, so as much as possible is removed and the
				// result is still false.
				ok &= f.delete();
			}
		}
		return ok;
	}
}
