/*
 * Reads one directory on an AsyncTask background thread and delivers the result on the UI thread.
 * doInBackground keeps the directory, sorts its entries and wraps each one as a FileItem.
 * onPostExecute then passes that same directory, with the contents, to
 * FileListActivity.showDirectory.
 */
package com.bravovan.darktheme.apkextractor.task;

import android.os.AsyncTask;

import com.bravovan.darktheme.apkextractor.FileListActivity;
import com.bravovan.darktheme.apkextractor.model.DirectoryContents;
import com.bravovan.darktheme.apkextractor.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists one folder off the UI thread, sorted by name, and hands it to the activity's
 * showDirectory.
 */
public class FolderLoader extends AsyncTask<File, Void, DirectoryContents> {

	private final FileListActivity activity;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards with the
	 * value visible.
	 */
	private File directory;

	public FolderLoader(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	protected DirectoryContents doInBackground(File... params) {
		directory = params[0];
		File[] files = directory.listFiles();
		List<FileItem> items = new ArrayList<FileItem>();
		if (files != null) {
			// File's natural order compares path names, so entries come out by name, with no
			// folders-first grouping; for example Apps, Docs, notes.txt.
			Arrays.sort(files);
			for (File file : files) {
				items.add(new FileItem(file.getAbsolutePath()));
			}
		}
		// listFiles gives null when the folder could not be read, so its entries are missing.
		return new DirectoryContents(items, files == null);
	}

	@Override
	protected void onPostExecute(DirectoryContents contents) {
		activity.showDirectory(directory, contents);
	}
}
