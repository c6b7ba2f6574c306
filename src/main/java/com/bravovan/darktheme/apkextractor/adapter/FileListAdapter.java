/*
 * Uses the platform's one-line row layout, so ArrayAdapter fills its single text view with each
 * FileItem's toString, which is the entry's name.
 */
package com.bravovan.darktheme.apkextractor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bravovan.darktheme.apkextractor.model.FileItem;

import java.util.List;

/**
 * Rows of the folder browser, one name each, over the caller's own list: refill that list and
 * call notifyDataSetChanged.
 */
public class FileListAdapter extends ArrayAdapter<FileItem> {

	public FileListAdapter(Context context, List<FileItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
