/*
 * Carries from the background listing to the screen the list of items and whether the listing fell
 * short. Both fields are set once, in the constructor.
 */
package com.bravovan.darktheme.apkextractor.model;

import java.util.List;

/**
 * The entries FolderLoader found in one folder. truncated is set only when entries were left out.
 */
public class DirectoryContents {

	private final List<FileItem> items;
	private final boolean truncated;

	public DirectoryContents(List<FileItem> items, boolean truncated) {
		this.items = items;
		this.truncated = truncated;
	}

	public List<FileItem> getItems() {
		return items;
	}

	public boolean isTruncated() {
		return truncated;
	}
}
