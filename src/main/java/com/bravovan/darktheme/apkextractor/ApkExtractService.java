/*
 * Copies an installed app's APK file into a folder chosen in preferences, on the IntentService
 * worker thread. onHandleIntent reads the package name from the intent and looks up its
 * PackageInfo and label. It builds the target name from the label and versionName, then streams
 * the source APK into it in 8 KB chunks. A failed lookup or write is logged, and the partly
 * written target is removed.
 */
package com.bravovan.darktheme.apkextractor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started by PackageInstalledReceiver with the extra "package_name": copies that app's APK into
 * the "current_path" folder as "<label>_<versionName>.apk", off the main thread, then stops.
 */
public class ApkExtractService extends IntentService {

    public ApkExtractService() {
        super("ApkExtractService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = intent.getStringExtra("package_name");
        // The folder comes from the "current_path" preference that the folder browser also writes.
        // When that preference is unset, an APK_Extractor folder at the external storage root is
        // used.
        String currentPath = getSharedPreferences("app_pref", Context.MODE_PRIVATE).getString("current_path",
                Environment.getExternalStorageDirectory().toString() + "/APK_Extractor");
        File file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            File folder = new File(currentPath);
            // The result of mkdirs is not checked: if the folder can't be made, the
            // FileOutputStream below throws and the catch handles it.
            folder.mkdirs();
            // For example, label "Notes" with versionName "1.3" gives Notes_1.3.apk. A label
            // containing the separator, such as "A/B", becomes "A_B", so it names one file and not
            // a subfolder. An existing file of that name is truncated and overwritten by
            // FileOutputStream.
            file = new File(folder, appName.replace(File.separatorChar, '_') + "_" + packageInfo.versionName + ".apk");

            in = new FileInputStream(packageInfo.applicationInfo.sourceDir);
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, and each write copies exactly the count that read
            // returned.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (PackageManager.NameNotFoundException | IOException e) {
            Log.e("ApkExtractService", "backup of " + packageName + " failed", e);
            // A failed copy is closed and deleted, so no partial APK is left as a backup.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {}
            if (file != null) file.delete();
        }
    }
}
