/*
 * Tests the path from a package-added broadcast to an APK copy. TestApps installs a fake Notes
 * app, the broadcast is handed to the receiver the manifest resolves, and the service it starts is
 * run directly. The tests check that a failed write leaves no file and a second run copies the
 * bytes exactly. They also check that with overlay permission a prompt replaces the direct start,
 * and that turning auto_backup off starts nothing.
 */
package com.bravovan.darktheme.apkextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File apk;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        // The fake package's sourceDir is the file that the copy must match byte for byte.
        apk = new File(TestApps.install("com.example.notes", "Notes", false, 3, 1, 1, 2).applicationInfo.sourceDir);
    }

    /**
     * Robolectric registers manifest receivers without their data scheme, so the broadcast goes
     * where the system sends it: to each receiver that the manifest's filter resolves.
     */
    private Intent broadcastPackageAdded() throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        // Exactly one receiver must match, so a missing or doubled manifest filter fails here,
        // before onReceive is called.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, added);
        // This is null when the receiver started no service, which the prompt and auto_backup
        // tests assert.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void newInstallIsCopiedIntoTheFolder() throws Exception {
        Intent started = broadcastPackageAdded();
        assertEquals(ApkExtractService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.notes", started.getStringExtra("package_name"));

        // create only sets the service up; onHandleIntent is called by hand so that each run
        // finishes synchronously inside the test.
        ApkExtractService service = Robolectric.buildIntentService(ApkExtractService.class, started).create().get();
        File copy = new File(TestApps.extractFolder(), "Notes_1.3.apk");
        copy.getParentFile().mkdirs();
        // with the disk full, the failed copy is not kept
        Files.createSymbolicLink(copy.toPath(), Paths.get("/dev/full"));
        service.onHandleIntent(started);
        // NOFOLLOW_LINKS checks the link itself; otherwise the result would depend on the device
        // the link points to.
        assertFalse(Files.exists(copy.toPath(), LinkOption.NOFOLLOW_LINKS));
        // With the link gone, the second run writes an ordinary file.
        service.onHandleIntent(started);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void promptWithOverlayPermissionStartsTheServiceOnExtract() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        assertNull(broadcastPackageAdded());
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.tv_extract).performClick();
        assertEquals("com.example.notes", shadowOf(app).getNextStartedService().getStringExtra("package_name"));
    }

    @Test
    public void nothingStartsWithAutoBackupOff() throws Exception {
        app.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit().putBoolean("auto_backup", false).commit();
        assertNull(broadcastPackageAdded());
    }
}
