/*
 * Lets the user browse device folders, open files in another app, create folders and choose a
 * folder, which is saved as "current_path" in the "app_pref" preferences. A tapped row goes to
 * openEntry. That method either loads a folder through browseTo and navigateTo or passes a file to
 * handleFile. navigateTo only starts a FolderLoader; showDirectory is where currentDir, the shared
 * items list, the scroll position and the toolbar title change. The start folder comes from saved
 * instance state, or else from preferences, and onSaveInstanceState writes the shown path back
 * under "current-dir".
 */
package com.bravovan.darktheme.apkextractor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.bravovan.darktheme.apkextractor.adapter.FileListAdapter;
import com.bravovan.darktheme.apkextractor.model.DirectoryContents;
import com.bravovan.darktheme.apkextractor.model.FileItem;
import com.bravovan.darktheme.apkextractor.util.FileUtils;
import com.bravovan.darktheme.apkextractor.task.FolderLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends BaseActivity implements View.OnClickListener {

	private static final String CLASS_NAME = "com.bravovan.darktheme.apkextractor.FileListActivity";

	private FileListAdapter adapter;
	/**
	 * Stays the same list object for the screen's lifetime, because showDirectory clears and
	 * refills it instead of reassigning it. The instance handed to the adapter in setupList is
	 * therefore the one being updated.
	 */
	private List<FileItem> items;
	private ListView listView;
	private SharedPreferences prefs;

	private File currentDir;
	/**
	 * Entry to scroll to once the next folder is shown, such as the child folder just left when
	 * going up; null when there is none.
	 */
	private File pendingSelection;
	private boolean restoreSelection;
	private boolean pickerMode = false;

	/**
	 * Copied from the DirectoryContents most recently passed to showDirectory.
	 */
	private boolean isTruncated = false;

	// ==========================================
	// View construction and initialization
	// ==========================================

	private void setupList() {
		listView = findViewById(R.id.folder_list);
		adapter = new FileListAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Taps are ignored while the list is not clickable; otherwise the tapped
				// FileItem's file goes to openEntry.
				if (listView.isClickable()) {
					FileItem fileItem = (FileItem) listView.getAdapter().getItem(position);
					openEntry(fileItem.getFile());
				}
			}
		});
		registerForContextMenu(listView);
	}

	private void restorePath(Bundle state) {
		// A recreated screen goes back to the folder it showed. Otherwise the start folder comes
		// from the shared "app_pref" file, defaulting to "<external storage>/APK_Extractor".
		String dir = prefs.getString("current_path", Environment.getExternalStorageDirectory().toString() + "/APK_Extractor");
		if (state != null && state.getString("current-dir") != null) dir = state.getString("current-dir");
		currentDir = new File(dir);
	}

	// ==========================================
	// Menu commands handler
	// ==========================================

	private void goUp() {
		// At the storage root, going up closes the screen. Elsewhere the parent is loaded, with
		// the folder just left passed as the entry to select.
		if (FileUtils.isStorageRoot(currentDir)) {
			finish();
		} else {
			File parent = currentDir.getParentFile();
			navigateTo(parent, currentDir);
		}
	}

	private void showCreateFolderDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.create_folder));
		final EditText input = new EditText(this);
		input.setHint(getString(R.string.enter_folder_name));
		input.setSingleLine();

		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable editable = input.getText();
				// The folder is created under the shown directory from the typed text. Only on
				// success is the directory reloaded so the new folder appears; on failure the
				// dialog just closes.
				if (FileUtils.createFolder(currentDir.getAbsolutePath(), editable)) {
					browseTo(currentDir);
				}
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	private void handleFile(File file) {
		// Inaccessible files are ignored silently here, and directories return at once. Other
		// files go to the picker callback in picker mode, or else to an external app.
		if (!FileUtils.isInaccessible(file)) {
			if (file.isDirectory()) {
				return;
			}
			if (pickerMode) {
				onPickFile(file);
				return;
			}
			openWithChooser(file);
		}
	}

	private void onResumeAction() {

	}

	private void openWithChooser(File file) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(file);

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(data.toString()));
		if (type == null)
			type = "*/*";
		intent.setDataAndType(data, type);
		startActivity(Intent.createChooser(intent, this.getString(R.string.open_using)));
	}

	private void onPickFile(File file) {

	}

	// ==========================================
	// Navigation
	// ==========================================

	void openEntry(File entry) {
		// AKA click handler
		if (FileUtils.isInaccessible(entry)) {
			// An unreadable entry gets an explanation dialog instead of being opened. A readable
			// folder loads through browseTo, and anything else goes to handleFile.
			new AlertDialog.Builder(this).setTitle(getString(R.string.access_denied)).setMessage(getString(R.string.cant_open_dir, entry.getName())).show();
			return;
		}
		if (entry.isDirectory()) {
			browseTo(entry);
		} else {
			handleFile(entry);
		}
	}

	/**
	 * Synchronized on the activity, so two calls cannot interleave their clear and refill of
	 * items.
	 */
	public synchronized void showDirectory(File newDir, DirectoryContents contents) {
		// currentDir is assigned only here and in restorePath, so it names the folder whose
		// contents are on screen, not one that is still being loaded.
		this.currentDir = newDir;

		List<FileItem> entries = contents.getItems();
		isTruncated = contents.isTruncated();

		items.clear();
		items.addAll(entries);
		adapter.notifyDataSetChanged();
		// When a selection is pending and restoring is on, the list scrolls to that entry, matched
		// by FileItem equality against a new item built from its path; if it is absent, the
		// position is left alone. Otherwise the list returns to the top.
		if (pendingSelection != null && restoreSelection) {
			int position = items.indexOf(new FileItem(pendingSelection.getAbsolutePath()));
			if (position >= 0) {
				listView.setSelection(position);
			}
		} else {
			listView.setSelection(0);
		}

		final ActionBar bar = getSupportActionBar();
		File parent = currentDir.getParentFile();

		{
			// The filesystem root (no parent) shows the filesystem string, the storage root shows
			// its full path, and any other folder shows just its name: ".../APK_Extractor/Backups"
			// shows "Backups".
			String title = parent == null ? getString(R.string.filesystem) : (FileUtils.isStorageRoot(currentDir) ? currentDir.getAbsolutePath()
					: currentDir.getName());
			bar.setTitle(title);
		}
		bar.setDisplayHomeAsUpEnabled(true);
	}

	public void navigateTo(File directory, final File selectedFile) {
		// A target that is not a directory, or is inaccessible, is dropped with no message. The
		// selection is stored before loading starts, and currentDir is not changed here.
		if (directory.isDirectory()) {
			if (FileUtils.isInaccessible(directory)) {
				return;
			}
			if (selectedFile != null)
				pendingSelection = new File(selectedFile.getAbsolutePath());
			else
				pendingSelection = null;

			new FolderLoader(this).execute(directory);
		}
	}

	public void browseTo(File directory) {
		navigateTo(directory, null);
	}

	// ==========================================
	// Life Cycle
	// ==========================================

	@Override
	public void onBackPressed() {
		// Back at the storage root closes the screen; anywhere else it moves up one level, like
		// the toolbar's up button.
		if (FileUtils.isStorageRoot(currentDir)) {
			finish();
		} else {
			goUp();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_new_folder:
				showCreateFolderDialog();
				break;
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Order matters here. prefs must exist before restorePath reads them, items must exist
		// before setupList passes it to the adapter, and the list must be set up before the first
		// browseTo.
		prefs = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		restorePath(state);
		items = new ArrayList<FileItem>();
		setupList();
		browseTo(currentDir);
		findViewById(R.id.add_new_folder).setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Picker mode uses a separate menu resource.
		getMenuInflater().inflate(pickerMode ? R.menu.picker_options_menu : R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_cancel:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.menu_newfolder:
				// Choosing the shown folder stores its absolute path as "current_path", then
				// closes the screen. Both the start-folder lookup in restorePath and the settings
				// screen's path line read that value.
				prefs.edit().putString("current_path", currentDir.getAbsolutePath()).apply();
				finish();
				return true;
			case android.R.id.home:
				// app icon in action bar clicked; go up a folder
				this.goUp();
				return true;
			default:
				// Unhandled items still go to the superclass, but true is returned either way.
				super.onOptionsItemSelected(item);
				return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resumePending is an inherited flag. It is cleared before the resume action runs, so each
		// time it is set the action runs once.
		if (resumePending) {
			resumePending = false;
			onResumeAction();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Stored as a Serializable String under "current-dir". restorePath reads it back with
		// getString, which works because the stored value is a String.
		outstate.putSerializable("current-dir", currentDir.getAbsolutePath());
	}

}
