package com.artifex.mupdfdemo.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Deletes a file, or a folder with all it holds. A missing file is not an error.
	 */
	public static void deleteFile(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}
}
