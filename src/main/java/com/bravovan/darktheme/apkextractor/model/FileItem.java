/*
 * Wraps a File built from a path string and compares by absolute path. Because equals and hashCode
 * both use that path, they stay consistent for hash collections and for list lookups such as
 * indexOf.
 */
package com.bravovan.darktheme.apkextractor.model;

import java.io.File;

/**
 * One entry of the folder browser. Two items with the same absolute path are equal, so a folder
 * can be found again in a reloaded list.
 */
public class FileItem {

	private final File file;

	public FileItem(String path) {
		this.file = new File(path);
	}

	public File getFile() {
		return file;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileItem
				&& file.getAbsolutePath().equals(((FileItem) other).file.getAbsolutePath());
	}

	@Override
	public int hashCode() {
		return file.getAbsolutePath().hashCode();
	}

	// The list row shows the entry's name.
	@Override
	public String toString() {
		return file.getName();
	}
}
