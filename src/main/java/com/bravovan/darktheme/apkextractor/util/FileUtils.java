/*
 * Stateless helpers that the folder browser calls around its listing. Each one works only on the
 * paths or File objects it is given.
 */
package com.bravovan.darktheme.apkextractor.util;

import android.os.Environment;
import android.text.Editable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

	public static boolean isStorageRoot(File dir) {
		// The comparison is between absolute path strings, so a different spelling of the same
		// folder does not match.
		return Environment.getExternalStorageDirectory().getAbsolutePath().equals(dir.getAbsolutePath());
	}

	public static boolean isInaccessible(File file) {
		return !file.canRead();
	}

	/**
	 * Makes the folder name inside parentPath. True only when a new folder was made: an empty name,
	 * an existing folder or a failed mkdir give false.
	 */
	public static boolean createFolder(String parentPath, Editable name) {
		// Surrounding spaces are trimmed, so "  " counts as empty and " New " makes a folder named
		// "New".
		String folderName = name.toString().trim();
		if (folderName.isEmpty()) {
			return false;
		}
		// mkdir makes one level only, so a parent folder that does not exist also gives false.
		return new File(parentPath, folderName).mkdir();
	}

	public static String formatDate(long time) {
		// A fresh SimpleDateFormat is made on each call, so the class, which is not thread-safe,
		// is never shared between callers.
		return new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(time));
	}
}
