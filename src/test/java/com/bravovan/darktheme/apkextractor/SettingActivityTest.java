/*
 * Robolectric tests drive SettingActivity through its views and check what ends up in the private
 * preference file "app_pref" and which activities it starts. The first test walks through the
 * auto-backup switch, then the prompt switch with its confirmation dialog and the
 * overlay-permission round trip. The second test clicks the folder row.
 */
package com.bravovan.darktheme.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void switchesWritePrefsAndThePromptAsksForOverlayPermission() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        Switch autoBackup = activity.findViewById(R.id.switch_auto_backup);
        Switch prompt = activity.findViewById(R.id.switch_conformation_dialog);
        // The description line shows the path of the extract folder under external storage.
        assertEquals(TestApps.extractFolder().getPath(), ((TextView) activity.findViewById(R.id.description)).getText().toString());

        // Reading with a default of true means the assertion passes only if the click stored
        // false. With auto backup off, the prompt switch is hidden.
        autoBackup.performClick();
        assertFalse(prefs.getBoolean("auto_backup", true));
        assertEquals(View.GONE, prompt.getVisibility());
        autoBackup.performClick();
        assertTrue(prefs.getBoolean("auto_backup", false));

        // A click leaves the prompt switch unchecked. It turns on only later, after the dialog's
        // positive button opens the settings screen and a result comes back.
        prompt.performClick();
        assertFalse(prompt.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        // Overlay permission is granted before the result is delivered, so the activity checks the
        // switch and stores true.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(prompt.isChecked());
        assertTrue(prefs.getBoolean("auto_backup_dialog", false));
    }

    @Test
    public void folderRowOpensTheFolderBrowser() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.header).performClick();
        assertEquals(FileListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
