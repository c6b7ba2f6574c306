/*
 * Helpers that fill the Robolectric package manager with apps that look installed. install builds
 * a PackageInfo, points its sourceDir at an APK that apk() packages with aapt from a generated
 * manifest, registers it with the shadow package manager and adds a launcher activity. Other tests
 * use addActivity on its own to register share targets. setUp switches AsyncTask to inline
 * execution and grants the storage-write permission.
 */
package com.bravovan.darktheme.apkextractor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/** Installs test apps whose sourceDir is a real APK, and runs AsyncTasks inline. */
final class TestApps {

    static void setUp() {
        // With the inline executor, an AsyncTask's background work runs at once on the calling
        // thread, so its results are ready when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static File extractFolder() {
        return new File(Environment.getExternalStorageDirectory(), "APK_Extractor");
    }

    /** Installs an app with a launcher activity; install and update are days, its APK sizeKb large. */
    static PackageInfo install(String packageName, String label, boolean system, int versionCode, int install,
            int update, int sizeKb) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // A versionCode of 3 gives "1.3", and the same name goes into the APK's manifest.
        info.versionName = "1." + versionCode;
        // Times are a fixed base in epoch milliseconds plus whole days, so install 2 gives
        // 1_600_172_800_000. The long constant makes the product a long, so large day counts do
        // not overflow an int.
        info.firstInstallTime = 1_600_000_000_000L + install * 86_400_000L;
        info.lastUpdateTime = 1_600_000_000_000L + update * 86_400_000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = apk(packageName, info.versionName, sizeKb).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Every installed app gets a launcher activity named packageName + ".Main", so launcher
        // queries find it.
        addActivity(new ComponentName(packageName, packageName + ".Main"), launcher);
        return info;
    }

    static void addActivity(ComponentName component, IntentFilter filter) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static String padding(int length) {
        StringBuilder text = new StringBuilder();
        // Seeding with the length makes the text repeatable: the same length always yields the
        // same lowercase letters, and a length of 0 yields an empty string.
        Random random = new Random(length);
        while (text.length() < length) {
            text.append((char) ('a' + random.nextInt(26)));
        }
        return text.toString();
    }

    /** An APK that aapt packages from a manifest alone; its random padding sets the size. */
    private static File apk(String packageName, String versionName, int sizeKb) throws Exception {
        // A fresh temp directory for each call keeps the APKs of apps with the same package apart.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        try (FileWriter writer = new FileWriter(manifest)) {
            // The padding is sizeKb * 1000 letters, so 50 gives 50,000, stored as a meta-data
            // value.
            writer.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + packageName + "\" android:versionName=\"" + versionName + "\"><application><meta-data"
                    + " android:name=\"padding\" android:value=\"" + padding(sizeKb * 1000)
                    + "\"/></application></manifest>");
        }
        File apk = new File(dir, "base.apk");
        // aapt must be on the PATH and the framework resources must be at that fixed path. The -f
        // flag overwrites existing output, and inheritIO passes aapt's output to the test console.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // waitFor blocks until aapt exits, and any nonzero exit aborts the install with an
        // IOException naming the package.
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + packageName);
        }
        return apk;
    }
}
