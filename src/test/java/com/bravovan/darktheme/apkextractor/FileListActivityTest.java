/*
 * Drives FileListActivity over a small tree under external storage: a Browse folder holding Apps
 * (with a.apk inside), Docs and notes.txt. That folder is saved as current_path before the
 * activity starts. Helpers read the shown names from the adapter, tap rows and fill the new-folder
 * dialog, idling the main looper after each action so the listing's result is shown. The tests
 * cover entering and leaving folders, opening a file through a chooser, an unreadable folder,
 * folder creation, saving the shown folder, and pressing back at the storage root.
 */
package com.bravovan.darktheme.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bravovan.darktheme.apkextractor.model.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    private final File root = new File(Environment.getExternalStorageDirectory(), "Browse");
    private FileListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        new File(root, "Apps").mkdirs();
        new File(root, "Docs").mkdirs();
        new File(root, "Apps/a.apk").createNewFile();
        new File(root, "notes.txt").createNewFile();
        RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit()
                .putString("current_path", root.getPath()).commit();
        activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        list = activity.findViewById(R.id.folder_list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getFile().getName());
        }
        return names;
    }

    private void tap(String name) {
        int position = names().indexOf(name);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling the main looper runs queued UI work, such as the listing's result, before the
        // names are read again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void createFolder(String name) {
        activity.findViewById(R.id.add_new_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesEntersGoesUpAndOpensFiles() {
        assertEquals(Arrays.asList("Apps", "Docs", "notes.txt"), names());
        tap("Apps");
        assertEquals(Arrays.asList("a.apk"), names());
        assertEquals("Apps", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Apps", "Docs", "notes.txt"), names());

        tap("notes.txt");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", view.getType());
        assertEquals(new File(root, "notes.txt").getPath(), view.getData().getPath());

        // Deleting Docs leaves its row in the list while the folder is gone. The tap therefore
        // hits an entry that can't be read, and the activity answers with its denial dialog.
        new File(root, "Docs").delete();
        tap("Docs");
        assertEquals("Access denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void createsFoldersButNotFromAnEmptyName() {
        createFolder("New");
        assertTrue(new File(root, "New").isDirectory());
        assertEquals(Arrays.asList("Apps", "Docs", "New", "notes.txt"), names());
        createFolder("  ");
        // root.list() counts the entries on disk, showing that the blank name made no folder; the
        // shown list stays at four too.
        assertEquals(4, root.list().length);
        assertEquals(4, names().size());
    }

    @Test
    public void menuSavesTheShownFolderAsCurrentPath() {
        tap("Docs");
        // The menu item is selected directly, without inflating the options menu, so only its id
        // matters.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_newfolder));
        assertEquals(new File(root, "Docs").getAbsolutePath(), activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                .getString("current_path", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAtTheStorageRootCloses() {
        activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit()
                .putString("current_path", Environment.getExternalStorageDirectory().getPath()).commit();
        // The activity is rebuilt so that the new current_path is read at start; back from there
        // finishes instead of going up.
        activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
