/*
 * Exercises MainActivity end to end under Robolectric with three fake apps from TestApps: Alarm
 * and Notes as user apps and Clock as a system app. Their values give each sort choice a distinct
 * order. Helpers find rows by label, open the option sheet that a tap shows, long-press for
 * multi-select, trigger drawer items and idle the main looper after each step. The tests cover
 * listing, drawer filters, sort choices saved by SettingActivity, search, extraction with its
 * failure and permission paths, and the share, run, info and uninstall intents. They also cover
 * multi-select, the outside links, and the back and rating flow.
 */
package com.bravovan.darktheme.apkextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ListView list;
    private File notesApk;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        TestApps.install("com.example.alarm", "Alarm", false, 1, 3, 2, 2);
        TestApps.install("com.example.clock", "Clock", true, 2, 1, 3, 1);
        // The Notes source file is kept so the extracted copies can be compared with it byte for
        // byte.
        notesApk = new File(TestApps.install("com.example.notes", "Notes", false, 3, 2, 1, 3).applicationInfo.sourceDir);
    }

    private void launch() {
        // visible() attaches the activity's window, which the tests rely on when they search the
        // decor view or click toolbar and action mode items.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        list = activity.findViewById(R.id.list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int position(String label) {
        return labels().indexOf(label);
    }

    private View row(String label) {
        return list.getAdapter().getView(position(label), null, list);
    }

    /** The labels of the shown rows, in their order. */
    private List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row's name reads "Label (package)", so the text before " (" is the label; for
            // example "Notes (com.example.notes)" gives Notes.
            labels.add(text(list.getAdapter().getView(i, null, list), R.id.app_name).split(" \\(")[0]);
        }
        return labels;
    }

    /** The same, less this app's own row. */
    private List<String> testLabels() {
        List<String> labels = labels();
        // The list also holds this app's own row, whose label is not fixed here, so only the three
        // fake labels are kept, in their shown order.
        labels.retainAll(Arrays.asList("Alarm", "Clock", "Notes"));
        return labels;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void sheet(String label, int item) {
        // A plain tap opens a BottomSheetDialog, and the item id picks the action inside it.
        list.performItemClick(row(label), position(label), 0);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(item).performClick();
        idle();
    }

    private void longPress(String label) {
        // The list's long-click listener is called directly; each call toggles the row's
        // selection, as the action mode title checks show.
        list.getOnItemLongClickListener().onItemLongClick(list, row(label), position(label), 0);
        idle();
    }

    private Intent nextStarted() {
        // Returns and removes one recorded started intent, or null when none is left, which the
        // failed-share check relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsLauncherAppsWithLabelSizeAndDates() {
        launch();
        View notes = row("Notes");
        assertEquals("Notes (com.example.notes)", text(notes, R.id.app_name));
        // Only the format is checked, because the size depends on the fake file that was written.
        assertTrue(text(notes, R.id.app_size).matches("Apk Size : [0-9.,]+ KB"));
        assertEquals("Install : 15 Sep 2020\nUpdate : 14 Sep 2020",
                text(notes, R.id.app_package).replaceAll(", \\d\\d:\\d\\d", ""));
        assertEquals(Arrays.asList("Alarm", "Clock", "Notes"), testLabels());
        // the ad stand-in never has an ad to show
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void drawerFiltersSystemAndInstalledApps() {
        launch();
        drawer(R.id.nav_system_app);
        // labels() is used here, not testLabels(): the system filter must leave this app's own row
        // out too.
        assertEquals(Arrays.asList("Clock"), labels());
        drawer(R.id.nav_installed_app);
        assertEquals(Arrays.asList("Alarm", "Notes"), testLabels());
        drawer(R.id.nav_all_apps);
        assertEquals(Arrays.asList("Alarm", "Clock", "Notes"), testLabels());
    }

    @Test
    public void sortOrderChosenInSettingsOrdersTheList() {
        // an id saved by an earlier build that no button has now
        RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit().putInt("sort_order", 1).commit();
        SettingActivity stale = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A saved id that matches no button falls back to the name-order button.
        assertTrue(((RadioButton) stale.findViewById(R.id.rb_sort_by_name)).isChecked());

        int[] orders = {R.id.rb_sort_by_update, R.id.rb_sort_by_install_date, R.id.rb_sort_by_version_code,
                R.id.rb_sort_by_size, R.id.rb_sort_by_name};
        // Row i is the expected order after clicking orders[i]; for example the last row, by name,
        // is plain alphabetical: Alarm, Clock, Notes.
        String[][] expected = {{"Clock", "Alarm", "Notes"}, {"Alarm", "Notes", "Clock"}, {"Notes", "Clock", "Alarm"},
                {"Clock", "Alarm", "Notes"}, {"Alarm", "Clock", "Notes"}};
        for (int i = 0; i < orders.length; i++) {
            // A fresh settings screen is built each round, because the click is what saves the
            // order; launch then builds a new MainActivity that reads it.
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(orders[i]).performClick();
            launch();
            assertArrayEquals(expected[i], testLabels().toArray());
        }
    }

    @Test
    public void searchFiltersByLabelOrPackageUntilCollapsed() throws Exception {
        launch();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // "LAR" matches Alarm's label regardless of case, and "example.no" matches only Notes'
        // package, so both label and package are searched.
        searchView.setQuery("LAR", false);
        awaitRows(1);
        assertEquals(Arrays.asList("Alarm"), labels());
        searchView.setQuery("example.no", false);
        awaitRows(1);
        assertEquals(Arrays.asList("Notes"), labels());
        search.collapseActionView();
        // Four rows after collapsing: the three fake apps plus this app's own row.
        awaitRows(4);
    }

    /** The filter runs on its own thread. */
    private void awaitRows(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, waiting for the filter thread's result to
        // be posted to and run on the main looper.
        for (int i = 0; i < 500 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void extractCopiesTheApkIntoTheCurrentPath() throws Exception {
        launch();
        sheet("Notes", R.id.tv_extract_apk);
        // The copy is expected under the label_version.apk name, in the folder that TestApps sets
        // up.
        File copy = new File(TestApps.extractFolder(), "Notes_1.3.apk");
        assertArrayEquals(Files.readAllBytes(notesApk.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Notes APK Extracted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopyThatFailsIsNeitherReportedNorSharedNorKept() throws Exception {
        launch();
        File copy = new File(TestApps.extractFolder(), "Notes_1.3.apk");
        copy.getParentFile().mkdirs();
        // the disk is full: every write to the copy fails
        Files.createSymbolicLink(copy.toPath(), Paths.get("/dev/full"));
        sheet("Notes", R.id.tv_extract_apk);
        assertEquals("Unable to extract APK.", ShadowToast.getTextOfLatestToast());
        // The failed copy, here the link itself, is removed.
        assertFalse(Files.exists(copy.toPath(), LinkOption.NOFOLLOW_LINKS));

        // The link is made again because the failed extract deleted it. Share must also copy
        // first, and when the copy fails it starts no activity.
        Files.createSymbolicLink(copy.toPath(), Paths.get("/dev/full"));
        sheet("Notes", R.id.tv_share_apk);
        assertNull(nextStarted());
        assertFalse(Files.exists(copy.toPath(), LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void extractWithoutPermissionAsksAndADenialOffersTheSettings() {
        // With the write permission denied, both the action-mode extract and the sheet extract ask
        // for the permission instead of copying.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        longPress("Notes");
        clickInActionMode("Extract");
        ShadowActivity.PermissionsRequest batchRequest = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, batchRequest.requestedPermissions[0]);
        // Asking for the permission leaves the selection in place.
        assertEquals("1 selected", actionModeTitle());
        // A second long press on Notes unselects it and ends the action mode, so the next tap
        // opens the sheet.
        longPress("Notes");

        sheet("Notes", R.id.tv_extract_apk);
        // assertNotSame shows that the sheet made a new request, rather than the batch request
        // being read again.
        assertNotSame(batchRequest, shadowOf(activity).getLastRequestedPermission());
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(new File(TestApps.extractFolder(), "Notes_1.3.apk").exists());

        // The denial is delivered directly with request code 2; the screen then shows an ENABLE
        // action that opens this app's details settings.
        activity.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();
        ArrayList<View> enable = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(enable, "ENABLE", View.FIND_VIEWS_WITH_TEXT);
        enable.get(0).performClick();
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), details.getData());
    }

    @Test
    public void shareHandsTheCopysUriToShareActivity() {
        launch();
        sheet("Notes", R.id.tv_share_apk);
        Intent share = nextStarted();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The "uri" extra is a content URI under the app's own file provider authority, not a
        // plain file path.
        Uri uri = share.getParcelableExtra("uri");
        assertEquals("com.bravovan.darktheme.apkextractor.fileprovider", uri.getAuthority());
        // The path ends in the default APK_Extractor folder and the label_version file name.
        assertTrue(uri.getPath().endsWith("/APK_Extractor/Notes_1.3.apk"));
        assertEquals("com.example.notes", share.getStringExtra("package_name"));
    }

    @Test
    public void runAppInfoAndUninstallStartTheirIntents() {
        launch();
        sheet("Notes", R.id.tv_run_app);
        assertEquals("com.example.notes.Main", nextStarted().getComponent().getClassName());
        sheet("Notes", R.id.tv_app_info);
        Intent info = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());
        sheet("Notes", R.id.tv_uninstall_app);
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());

        // With Notes removed and activity checking on, its launch intent resolves to no activity,
        // so the run action shows its failure toast.
        shadowOf(activity.getPackageManager()).removePackage("com.example.notes");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sheet("Notes", R.id.tv_run_app);
        assertEquals("Unable to start.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiSelectExtractsEveryCheckedApk() {
        launch();
        longPress("Alarm");
        longPress("Notes");
        assertEquals("2 selected", actionModeTitle());
        clickInActionMode("Extract");
        // One Extract click copies both checked apps, each under its own label_version name.
        assertTrue(new File(TestApps.extractFolder(), "Alarm_1.1.apk").exists());
        assertTrue(new File(TestApps.extractFolder(), "Notes_1.3.apk").exists());

        // Extract ended the earlier action mode, so this long press starts a new one holding only
        // Clock.
        longPress("Clock");
        assertEquals("1 selected", actionModeTitle());
        longPress("Clock");
        // with the mode ended, a tap opens the option sheet again
        list.performItemClick(row("Clock"), position("Clock"), 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
    }

    private void clickInActionMode(String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match is clicked; findViewsWithText matches text regardless of case.
        views.get(0).performClick();
        idle();
    }

    private String actionModeTitle() {
        // The appcompat action mode bar holds the "n selected" title.
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
        return ((android.support.v7.widget.ActionBarContextView) bar).getTitle().toString();
    }

    @Test
    public void drawerLinksStartTheirScreensAndStorePages() {
        launch();
        drawer(R.id.nav_settings);
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer(R.id.nav_apk_manager);
        assertEquals(FileListActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer(R.id.nav_send);
        assertEquals("mailto:support@mail.example", nextStarted().getDataString());
        drawer(R.id.nav_rate);
        assertEquals("market://details?id=com.bravovan.darktheme.apkextractor", nextStarted().getDataString());
        drawer(R.id.nav_more_apps);
        assertTrue(nextStarted().getDataString().startsWith("market://search?q=pub:"));
        drawer(R.id.nav_wallpaper);
        assertEquals("market://details?id=com.example.wallpapers", nextStarted().getDataString());
        drawer(R.id.nav_lock);
        assertEquals("market://details?id=com.example.applock", nextStarted().getDataString());

        // With activity checking on, an intent that resolves to no activity throws
        // ActivityNotFoundException, which AppActions turns into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer(R.id.nav_rate);
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheDrawerThenAsksForARatingUntilRated() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the open drawer; the activity must keep running.
        activity.onBackPressed();
        // the drawer slides shut as frames are drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 50 ms, one second in all, each followed by a draw, so the drawer's
            // animation advances to its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the rating finishes the activity, and the next launch asks again.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        launch();
        activity.onBackPressed();
        rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting opens this app's store details page.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.bravovan.darktheme.apkextractor", nextStarted().getDataString());

        // Once rated, a new launch's back finishes at once with no dialog; the latest dialog is
        // the earlier one, which is no longer showing.
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
