/*
 * Lists the installed apps' launcher activities and lets the user extract, share, launch, inspect
 * or uninstall them. queryApps filters by the system flag, sortApps orders the result by a saved
 * preference, and AppListAdapter displays and searches it; loadApps chains these three and runs
 * again on every resume. A tap outside selection mode stores selectedApp and opens a bottom sheet,
 * and that sheet's actions all read the field. A long press starts a contextual action mode over
 * checked positions, which ExtractTask and shareSelectedApks read. ExtractTask and ShareTask run
 * copyApk off the UI thread, writing into the folder saved under the "current_path" preference.
 */
package com.bravovan.darktheme.apkextractor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovan.darktheme.apkextractor.util.FileUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The ListView on screen. It is a different object from the local appList lists of ResolveInfo
     * in loadApps and sortApps.
     */
    private ListView appList;
    /**
     * The app last tapped outside selection mode. The bottom sheet, the option dialog, single-app
     * ExtractTask, ShareTask, launchApp, openAppSettings and uninstallApp all act on it, so it
     * must be set before any of them runs.
     */
    private ResolveInfo selectedApp;
    /**
     * Used by showProgress and hideProgress, which ShareTask calls. ExtractTask keeps a dialog of
     * its own.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on every loadApps call, so any active search filter and any checked rows are
     * dropped each time.
     */
    private AppListAdapter appAdapter;
    /**
     * Starts at 3, so the first load lists every launcher app.
     */
    private int filterType = 3;
    private BottomSheetDialog bottomSheet;
    /**
     * Assigned in ActionModeCallback.onPrepareActionMode. Until then, shareSelectedApks does
     * nothing.
     */
    public ShareActionProvider shareActionProvider;

    /**
     * Created in onCreate, which also starts its first load. showInterstitialAd shows it only
     * after a load has finished.
     */
    private InterstitialAd interstitialAd;

    /**
     * Set while multi-select is active. While it is set, a row tap toggles that row's check
     * instead of opening the bottom sheet.
     */
    private ActionMode actionMode;
    /**
     * Copies the installed APK at sourceDir into destinationPath as "<label>_<versionName>.apk".
     * For example, label "Notes" with versionName "2.1" gives ".../APK_Extractor/Notes_2.1.apk".
     * If an I/O error occurs, the partial copy is deleted and null is returned.
     */
    private File copyApk(String destinationPath, ResolveInfo resolveInfo) {
        String outputFilePath;
        File file = null;
        // The installed APK. Its length is compared with any existing output file below to decide
        // whether a copy is needed.
        File sourceFile = new File(resolveInfo.activityInfo.applicationInfo.sourceDir);
        InputStream in = null;
        OutputStream out = null;

        try {

            String path = resolveInfo.activityInfo.applicationInfo.sourceDir;

            // Parses the APK file itself to read versionName, which becomes part of the output
            // file name.
            PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(path,0);

            Log.e("package_info",packageInfo.versionName+" version code  " + packageInfo.versionCode);
            String appName = resolveInfo.loadLabel(getPackageManager()).toString();
            Log.d("file_name--", " " + appName);
            file = new File(destinationPath);
            // Creates the destination folder and any missing parents. A folder that already exists
            // is left as it is.
            file.mkdirs();
            // Any separator in the label is replaced, so the file always lands directly in the
            // destination folder. For example, label "A/B" with version "3" gives "A_B_3.apk"
            // rather than a subfolder A.
            outputFilePath = file.getPath() + "/" + appName.replace(File.separatorChar, '_') + "_" +packageInfo.versionName + ".apk";
            file = new File(outputFilePath);
            // A file with the same label, version and size is reused without copying, so extracting
            // the same version twice is cheap. A new versionName produces a new file.
            if(file.exists() && file.length() == sourceFile.length()) return file;
            // When a file of this name already exists with a different size, this returns false,
            // and the FileOutputStream below truncates and overwrites it.
            file.createNewFile();

            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(file);

            // Copies 1024 bytes at a time until read reports the end of the stream.
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            // On this path the streams are closed here, because the return below skips the cleanup
            // block.
            in.close();
            out.close();

            System.out.println("File copied.");
            return file;
        } catch(FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
        }
        catch(IOException e) {
            System.out.println(e.getMessage());
        }
        // Reached only after an exception, since every successful path has already returned. It
        // closes whichever streams were opened before the failure.
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {}
        if (file != null) file.delete();
        return null;
    }

    /**
     * The order is fixed: query with the filter code, sort by the saved preference, then build a
     * fresh adapter that has no filter and no checked rows.
     */
    private void loadApps(int filterType) {
        List<ResolveInfo> appList = queryApps(filterType);
        sortApps(appList);
        appAdapter = new AppListAdapter(appList);
        this.appList.setAdapter(appAdapter);
    }

    /**
     * Both buttons finish the activity, so the app closes on either choice. Only "Rate Us" stores
     * is_app_rated; "Remind me later" leaves it false, so the dialog returns on the next back
     * press.
     */
    private void showRateDialog(final SharedPreferences sharedPreferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("APK Extractor");
        builder.setMessage("If you enjoy APK Extractor, Would you mind taking a" +
                " moment to rate it? It won't take more than a minute. Thanks for your support!")
                .setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppActions.rateApp(MainActivity.this);
                        // apply writes in the background. onBackPressed reads this flag on later
                        // visits.
                        sharedPreferences.edit().putBoolean("is_app_rated", true).apply();
                        finish();
                    }
                }).setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog rateDialog = builder.create();
        rateDialog.show();
    }

    /**
     * Hands ShareActivity the selected app's installed APK path, its label, its package name and
     * the URI of the copied file. If starting the activity fails, nothing is shown to the user.
     */
    private void openShareActivity(Uri fileUri) {
        try {
            Intent intent = new Intent(MainActivity.this, ShareActivity.class);
            intent.putExtra("file_path", selectedApp.activityInfo.applicationInfo.sourceDir);
            intent.putExtra("app_name", selectedApp.activityInfo.loadLabel(getPackageManager()));
            intent.putExtra("package_name", selectedApp.activityInfo.packageName);
            intent.putExtra("uri", fileUri);
            startActivity(intent);
        } catch (Exception ex){}

    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void sortApps(List<ResolveInfo> appList) {

        SharedPreferences sharedPrefs = getSharedPreferences("app_pref", Context.MODE_PRIVATE);

        Comparator<ResolveInfo> comparator = null;

        // sort_order holds the id of the sort radio button that was chosen. A value of 0, meaning
        // nothing has been saved yet, sorts by name like that button. Any other unmatched value
        // leaves comparator null, and the list keeps PackageManager order.
        int sort = sharedPrefs.getInt("sort_order", 0);
        switch (sort) {
            case 0:
            case R.id.rb_sort_by_name:
                comparator = new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo one, ResolveInfo other) {
                        // Case-insensitive label order, so "alarm" sorts before "Browser".
                        return one.loadLabel(getPackageManager()).toString().compareToIgnoreCase(
                                other.loadLabel(getPackageManager()).toString()
                        );
                    }
                };
                break;

            case R.id.rb_sort_by_update:
                comparator = new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo one, ResolveInfo two) {
                        long oneInstall = 0, twoInstall = 0;
                        String pack1 = one.activityInfo.applicationInfo.packageName;
                        String pack2 = two.activityInfo.applicationInfo.packageName;
                        try {
                            oneInstall = getPackageManager().getPackageInfo(pack1, 0).lastUpdateTime;
                            twoInstall = getPackageManager().getPackageInfo(pack2, 0).lastUpdateTime;
                        } catch (Exception ex) {
                            Log.e("exception", "something went wrong");
                            // A package that cannot be looked up compares as equal to any other,
                            // so it has no fixed position in the result.
                            return 0;
                        }
                        // Comparing two against one gives the newest update first. For example,
                        // update times 200 and 100 sort as 200, then 100.
                        return Long.valueOf(twoInstall).compareTo(Long.valueOf(oneInstall));
                    }
                };
                break;
            case R.id.rb_sort_by_install_date:
                comparator = new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo one, ResolveInfo two) {
                        long oneInstall = 0, twoInstall = 0;
                        String pack1 = one.activityInfo.applicationInfo.packageName;
                        String pack2 = two.activityInfo.applicationInfo.packageName;
                        try {
                            oneInstall = getPackageManager().getPackageInfo(pack1, 0).firstInstallTime;
                            twoInstall = getPackageManager().getPackageInfo(pack2, 0).firstInstallTime;
                        } catch (Exception ex) {
                            Log.e("exception", "something went wrong");
                            return 0;
                        }
                        // Reversed the same way, so the most recently installed app comes first.
                        return Long.valueOf(twoInstall).compareTo(Long.valueOf(oneInstall));
                    }
                };
                break;
            case R.id.rb_sort_by_version_code:
                comparator = new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo one, ResolveInfo two) {
                        int oneVersion = 0, twoVersion = 0;
                        String pack1 = one.activityInfo.applicationInfo.packageName;
                        String pack2 = two.activityInfo.applicationInfo.packageName;
                        try {
                            oneVersion = getPackageManager().getPackageInfo(pack1, 0).versionCode;
                            twoVersion = getPackageManager().getPackageInfo(pack2, 0).versionCode;
                        } catch (Exception ex) {
                            Log.e("exception", "something went wrong");
                            return 0;
                        }
                        // Highest versionCode first. For example, codes 12 and 40 sort as 40, then
                        // 12.
                        return Integer.valueOf(twoVersion).compareTo(Integer.valueOf(oneVersion));
                    }
                };
                break;
            case R.id.rb_sort_by_size:

                comparator = new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo one, ResolveInfo two) {
                        // Ascending by installed APK file length, smallest first. This is the only
                        // numeric order here that is not newest or highest first.
                        return Long.valueOf(new File(one.activityInfo.applicationInfo.sourceDir).length()).compareTo(
                                Long.valueOf(new File(two.activityInfo.applicationInfo.sourceDir).length())
                        );
                    }
                };
                break;
        }
        if(comparator != null) Collections.sort(appList, comparator);

    }

    private boolean isSystemApp(ResolveInfo app) {
        // Tests the FLAG_SYSTEM bit of the application that owns the launcher activity.
        return ((app.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * The first check starts the action mode. Every toggle refreshes the share intent through
     * shareSelectedApks, and unchecking the last row finishes the mode.
     */
    private void toggleSelection(int position) {
        appAdapter.toggleItem(position);
        boolean hasCheckedItem = appAdapter.getCheckedCount() > 0;

        if (hasCheckedItem) {
            if(actionMode == null) {
                actionMode = startSupportActionMode(new ActionModeCallback());
            }
            shareSelectedApks();
        } else if(!hasCheckedItem && actionMode != null) {
            actionMode.finish();
        }


        if (actionMode != null) {
            // Shows the current count, for example "2 selected".
            actionMode.setTitle(String.valueOf(appAdapter.getCheckedCount())+" selected");
        }
    }

    private List<ResolveInfo> queryApps(int appType) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each launcher activity is one entry, so an app with two launcher activities appears
        // twice in the list.
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);

        // Code 0 keeps system apps and code 1 keeps the others. Code 3, and any other code,
        // returns the unfiltered list.
        switch (appType) {
            case 0:
                ArrayList<ResolveInfo> systemApps = new ArrayList<ResolveInfo>();
                for (ResolveInfo app : apps) {
                    if (isSystemApp(app)) {
                        systemApps.add(app);
                    }
                }
                return systemApps;

            case 1:
                ArrayList<ResolveInfo> userApps = new ArrayList<ResolveInfo>();
                for (ResolveInfo app : apps) {
                    if (!isSystemApp(app)) {
                        userApps.add(app);
                    }
                }
                return userApps;

            case 3:
                return apps;
        }
        return apps;
    }

    @SuppressLint("NewApi")
    private void handleMenuOption(int which) {
        switch (which) {
            case 0:
                if (hasStoragePermission()) {
                    // Above API 10, executeOnExecutor runs the task on the thread pool instead of
                    // queuing it behind other AsyncTasks. Older versions only offer execute.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        new ExtractTask(MainActivity.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        new ExtractTask(MainActivity.this, false).execute();
                        System.out.println("backup");
                    }
                } else {
                    // The action is not retried after the request. Once permission is granted, the
                    // user has to tap the option again.
                    requestStoragePermission();
                }
                break;

            case 1:
                launchApp();
                break;

            case 2:
                openAppSettings();
                showInterstitialAd();
                break;

            case 3:
                if(hasStoragePermission()) {
                    new ShareTask(this).execute();
                } else {
                    requestStoragePermission();
                }
                break;

            case 4:
                uninstallApp();
                break;
        }
    }

    private boolean hasStoragePermission() {
        // Required because copyApk writes under external storage.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // Request code 2 is the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
    }

    private void showBottomSheet() {
        // A new sheet is built each time. onClick(View) dismisses it through this field, so the
        // field must hold the sheet that is showing.
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(R.layout.layout_buttom_sheet);
        bottomSheet.show();
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous. isLoaded stays false until it completes, and showInterstitialAd
        // relies on that check.
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private void showInterstitialAd() {
        // When no ad has loaded yet, this does nothing, so callers never wait for an ad.
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();

            // Load the next ad once this one is done
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }

    private void launchApp() {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // Targets the exact launcher activity by package and class name. A missing activity,
            // or any other failure, ends in the toast.
            i.setClassName(selectedApp.activityInfo.packageName, selectedApp.activityInfo.name);
            startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to start.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openAppSettings() {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens this app's details page in system settings. If that cannot start, the catch
            // falls back to the general list of applications.
            i.setData(Uri.parse("package:" + selectedApp.activityInfo.packageName));
            startActivity(i);
        } catch (Exception ex) {
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(i);
        }
    }

    private void uninstallApp() {
        try {
            // ACTION_DELETE with a package: URI asks the system uninstaller, which handles the
            // confirmation. When the user returns, onResume reloads the list.
            Uri packageUri = Uri.fromParts("package", selectedApp.activityInfo.packageName, null);
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageUri);
            startActivity(uninstallIntent);
        } catch (Exception ex) {}
    }

    /**
     * Copies either selectedApp or every checked row into the output folder, behind a dialog the
     * user cannot cancel.
     */
    class ExtractTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private ProgressDialog progressDialog;
        private boolean extractAll;
        /**
         * Written in doInBackground and read in onPostExecute, which runs after the background
         * work has finished.
         */
        private boolean copyFailed;
        /**
         * The default output folder. The constructor replaces it with the "current_path"
         * preference when one is saved.
         */
        private String currentPath = Environment.getExternalStorageDirectory().toString()
                + "/APK_Extractor";

        public ExtractTask(Context context, boolean extractAll) {
            this.context = context;
            SharedPreferences sharedPreferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            currentPath = sharedPreferences.getString("current_path", currentPath);
            this.extractAll = extractAll;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("processing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(extractAll) {
                // Keys are positions in the adapter's currently displayed list. A failed copy sets
                // the flag, but the remaining items are still copied.
                SparseBooleanArray checkedItems = appAdapter.getCheckedItems();

                for (int i = 0, c = checkedItems.size(); i < c; i++) {
                    ResolveInfo info = (ResolveInfo) appAdapter.getItem(checkedItems.keyAt(i));
                    if (copyApk(currentPath, info) == null) copyFailed = true;
                }

            } else {
                copyFailed = copyApk(currentPath, selectedApp) == null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // A bulk extraction that succeeds shows no toast. Any failure, single or bulk, shows
            // the same generic message.
            if(copyFailed) {
                showToast("Unable to extract APK.");
            } else if(!extractAll) {
                showToast(selectedApp.loadLabel(getPackageManager()) + " APK Extracted");
            }

            // Finishing the mode also clears the checked rows, through onDestroyActionMode.
            if(actionMode != null) {
                actionMode.finish();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Copies selectedApp's APK in the background, turns the copy into a shareable URI and passes
     * it to ShareActivity, using the activity-level progress dialog.
     */
    class ShareTask extends AsyncTask<Void, Void, Uri> {
        private final Context context;
        private String currentPath = Environment.getExternalStorageDirectory().toString()
                + "/APK_Extractor";

        public ShareTask(Context context) {
            this.context = context;
            SharedPreferences sharedPreferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            currentPath = sharedPreferences.getString("current_path", currentPath);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Uri fileUri = null;
            File copiedApk = copyApk(currentPath, selectedApp);
            if (copiedApk != null) {
                fileUri = getShareUri(copiedApk);
            }
            // null when the copy failed. onPostExecute then opens nothing and gives no message.
            return fileUri;
        }

        @Override
        protected void onPostExecute(Uri fileUri) {
            hideProgress();
            if (fileUri != null) {
                openShareActivity(fileUri);
            }
            if (actionMode != null) {
                actionMode.finish();
            }
            super.onPostExecute(fileUri);
        }

        private Uri getShareUri(File copiedApk) {
            Uri fileUri;
            // From API 24 on, a content URI comes from FileProvider, and the authority string must
            // match the provider the app declares. Earlier versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(MainActivity.this,
                        "com.bravovan.darktheme.apkextractor.fileprovider", copiedApk);
            } else {
                fileUri = Uri.fromFile(copiedApk);
            }
            return fileUri;
        }
    }

    /**
     * allItems keeps the list given to the constructor, and filteredItems is what the list shows,
     * replaced by each filter result. checkedItems is keyed by position in filteredItems.
     */
    private class AppListAdapter extends BaseAdapter implements Filterable {

        private List<ResolveInfo> filteredItems;
        private List<ResolveInfo> allItems;
        private SparseBooleanArray checkedItems;

        /**
         * Groups thousands with commas and keeps at most one decimal. For example, 1434.56 formats
         * as "1,434.6".
         */
        DecimalFormat sizeFormat = new DecimalFormat("#,##0.#");

        public AppListAdapter(List<ResolveInfo> appList) {
            this.filteredItems = appList;
            this.checkedItems = new SparseBooleanArray();
            this.allItems = appList;
        }

        private String formatSize(long sizeOfApk) {
            // The unit comes from the power of 1024, found by dividing logarithms. For 1,500,000
            // bytes, 6.176 / 3.010 gives 2.05, truncated to 2, so 1,500,000 / 1024^2 = 1.43
            // becomes "1.4 MB". 500 bytes gives 0 and "500 B". Zero or negative sizes return "0"
            // with no unit.
            if (sizeOfApk <= 0) return "0";
            final String[] sizeUnits = new String[]{"B", "KB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(sizeOfApk) / Math.log10(1024));
            return new StringBuilder(sizeFormat.format(sizeOfApk / Math.pow(1024, digitGroups)))
                    .append(" ")
                    .append(sizeUnits[digitGroups]).toString();
        }

        public void clearSelection() {
            // Swaps in a new empty array rather than clearing the old one, then redraws every row
            // without highlights.
            this.checkedItems = new SparseBooleanArray();
            notifyDataSetInvalidated();
        }

        public void toggleItem(int position) {
            setItemChecked(position, !checkedItems.get(position));
        }

        public void setItemChecked(int position, boolean isChecked) {
            if(isChecked) {
                // Unchecked positions are deleted rather than stored as false, so size() counts
                // only checked rows.
                checkedItems.put(position, isChecked);
            } else {
                checkedItems.delete(position);
            }
            notifyDataSetInvalidated();
        }

        public int getCheckedCount() {
            return checkedItems.size();
        }

        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new Filter.FilterResults();     //Holds the results of a filtering operation in values
                    List<ResolveInfo> FilteredArrList = new ArrayList<ResolveInfo>();

                    // Both the label and the package name are lowercased before comparing. So
                    // "MAPS" matches a label "Maps" or a package containing "maps", and an empty
                    // constraint matches every app.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < allItems.size(); i++) {
                        ResolveInfo app = allItems.get(i);
                        if (app.activityInfo.loadLabel(getPackageManager()).toString().toLowerCase()
                                .contains(constraint.toString())
                                || app.activityInfo.packageName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            FilteredArrList.add(app);
                        }

                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                    Log.e("VALUES", results.values.toString());


                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Checked positions belong to the old list, so a new filter ends the selection.
                    if (actionMode != null) actionMode.finish();
                    // Replacing the displayed list changes which app each position refers to.
                    filteredItems = (List<ResolveInfo>) results.values;
                    notifyDataSetChanged();

                }
            };
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, matching checkedItems, which is also keyed by position.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so views are inflated and
            // looked up only once per row.
            if(view == null) {
                view = LayoutInflater.from(MainActivity.this).inflate(R.layout.listview_item_layout, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            ResolveInfo resolveInfo = (ResolveInfo)getItem(position);

            Drawable icon = resolveInfo.loadIcon(getPackageManager());

            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

            try {

                // Looks up the installed package to get its first-install and last-update times
                // for the info line.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                long installTime = packageInfo.firstInstallTime;
                long updateTime = packageInfo.lastUpdateTime;

                holder.info.setText("Install : "+ FileUtils.formatDate(installTime)+
                        "\nUpdate : "+ FileUtils.formatDate(updateTime));
            } catch (PackageManager.NameNotFoundException e) {
            }

            if(icon != null) {
                holder.icon.setImageDrawable(icon);
            } else {
                // With no icon, the row shows this app's own launcher icon.
                holder.icon.setImageResource(R.mipmap.ic_launcher);
            }

            CharSequence appName = resolveInfo.loadLabel(getPackageManager());
            if(!TextUtils.isEmpty(appName)) {
                // Shows the label followed by the package name in smaller text. An empty label
                // shows "Unknown" instead.
                holder.name.setText(Html.fromHtml(appName
                        + "<small> (" + packageName + ")</small>"));
            } else {
                holder.name.setText("Unknown");
            }


            // The size shown is the length of the installed APK file.
            holder.size.setText("Apk Size : "+formatSize(new File(resolveInfo.activityInfo.applicationInfo.sourceDir).length()));
            // Checked rows get a translucent green (alpha 0x99). Unchecked rows are transparent.
            holder.root.setBackgroundColor(checkedItems.get(position) ? 0x99A5D6A7 : Color.TRANSPARENT);
            return view;
        }

        /**
         * The info field is bound to the app_package view, but getView fills it with the install
         * and update dates.
         */
        class ViewHolder {
            ImageView icon;
            TextView name;
            TextView size;
            TextView info;

            View root;

            public ViewHolder(View view) {
                icon = view.findViewById(R.id.app_icon);
                name = view.findViewById(R.id.app_name);
                size = view.findViewById(R.id.app_size);
                info = view.findViewById(R.id.app_package);
                root = view.findViewById(R.id.root);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent;
        // filterType is the queryApps code (3 all, 0 system, 1 user), and onResume
        // reloads with it.
        switch (id) {
            case R.id.nav_all_apps:
                this.filterType = 3;
                loadApps(this.filterType);

                break;
            case R.id.nav_system_app:
                this.filterType = 0;
                loadApps(this.filterType);
                break;

            case R.id.nav_installed_app:
                this.filterType = 1;
                loadApps(this.filterType);
                break;

            case R.id.nav_settings:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                // The ad is shown right after starting the next screen.
                showInterstitialAd();
                break;

            case R.id.nav_apk_manager:
                intent = new Intent(this, FileListActivity.class);
                startActivity(intent);
                showInterstitialAd();
                break;

            case R.id.nav_send:
                AppActions.sendEmail(this, "support@mail.example");
                break;

            case R.id.nav_rate:
                System.out.println("rate us");
                AppActions.rateApp(this);
                break;
            case R.id.nav_more_apps:
                AppActions.showMoreApps(this);
                break;

            case R.id.nav_wallpaper:
                // A market: link opens the store listing. If no installed app handles it, the
                // toast is shown.
                Uri uriWallpaper = Uri.parse("market://details?id=com.example.wallpapers");
                Intent linkWallpaper = new Intent(Intent.ACTION_VIEW,uriWallpaper);
                try {
                    startActivity(linkWallpaper);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_lock:

                Uri uri = Uri.parse("market://details?id=com.example.applock");
                Intent link = new Intent(Intent.ACTION_VIEW,uri);
                try {
                    startActivity(link);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_SHORT).show();
                }

                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showProgress() {
        // Reuses the existing dialog when there is one. hideProgress sets the field to null, so
        // the next call builds a new dialog.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("processing...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);

        boolean isAppRated = sharedPreferences.getBoolean("is_app_rated", false);
        if (isAppRated) {
            super.onBackPressed();
        } else {
            showRateDialog(sharedPreferences);
        }
    }

    public void onClick(View v) {
        // The bottom sheet must already have been shown by showBottomSheet. The ids map to the
        // same actions as handleMenuOption indices 0 to 4.
        bottomSheet.dismiss();

        switch (v.getId()) {
            case R.id.tv_extract_apk:
                if(hasStoragePermission()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        new ExtractTask(MainActivity.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        new ExtractTask(MainActivity.this, false).execute();
                        System.out.println("backup");
                    }
                } else {
                    requestStoragePermission();
                }
                break;
            case R.id.tv_run_app:
                launchApp();
                break;

            case R.id.tv_app_info:
                openAppSettings();
                showInterstitialAd();
                break;

            case R.id.tv_share_apk:
                if(hasStoragePermission()) {
                    new ShareTask(this).execute();
                } else {
                    requestStoragePermission();
                }
                break;

            case R.id.tv_uninstall_app:
                uninstallApp();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ads library is initialised before the banner and interstitial requests below.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        loadInterstitialAd();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        appList = findViewById(R.id.list);
        appList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The first load. onResume runs right after onCreate and loads the list again.
        loadApps(filterType);

        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside selection mode, a tap remembers the app and opens its action sheet.
                if(actionMode == null) {
                    selectedApp = (ResolveInfo)parent.getAdapter().getItem(position);
                    showBottomSheet();
                } else {
                    toggleSelection(position);

                }
            }
        });

        appList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1 builds the option list. Any other id goes to the default handling.
        if(id == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Option").setItems(R.array.option_list, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Resources res = getResources();
                    String[] list = res.getStringArray(R.array.option_list);
                    System.out.println( list[which]);

                    handleMenuOption(which);

                    dialog.dismiss();
                }
            });

            return builder.create();
        }

        return super.onCreateDialog(id);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Each keystroke refilters the list with the trimmed text, and submit does the same.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (appAdapter != null) {
                    appAdapter.getFilter().filter(newText.trim());
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (appAdapter != null) {
                    appAdapter.getFilter().filter(query.trim());
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        if (appAdapter != null) {
                            // Collapsing the search view filters with "", which matches every app
                            // and restores the full list.
                            appAdapter.getFilter().filter("");
                        }
                        return true;
                    }
                });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog's window does not outlive the activity.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 2 comes from requestStoragePermission. An empty grantResults array is treated as a
        // denial.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission Granted, Now you are able to Extract APK.",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The indefinite snackbar stays until it is dismissed. Its ENABLE action opens
                    // this app's own settings page, where the permission can be granted.
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout),
                            "Cannot extract/share apk, Storage permission denied.", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("ENABLE", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                        }
                    });
                    snackbar.show();
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here makes apps installed or uninstalled elsewhere appear, but it also resets
        // the search filter and any selection.
        loadApps(filterType);
    }

    /**
     * Shares the installed APK files themselves, not copies, as file URIs read from the checked
     * positions. This does nothing until the action mode has created shareActionProvider.
     */
    public void shareSelectedApks() {
        if(shareActionProvider != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out these application.");

            ArrayList<Uri> files = new ArrayList<Uri>();

            SparseBooleanArray checkedItems = appAdapter.getCheckedItems();

            for(int i = 0, c = checkedItems.size(); i < c; ++i) {
                int key = checkedItems.keyAt(i);
                ResolveInfo info = (ResolveInfo)appAdapter.getItem(key);
                String path = info.activityInfo.applicationInfo.sourceDir;
                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                files.add(uri);
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            shareIntent.setType("*/*");

            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * The action mode callbacks run in order: create inflates the menu, prepare wires up the share
     * provider, item clicks run the chosen action, and destroy clears the selection and sets
     * actionMode to null.
     */
    private class ActionModeCallback implements ActionMode.Callback{

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.contextual_option, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem actionItem = menu.findItem(R.id.action_share);

            // A new provider is attached to the share item and then read back from that item.
            shareActionProvider = new ShareActionProvider(MainActivity.this);
            MenuItemCompat.setActionProvider(actionItem, shareActionProvider);

            shareActionProvider =
                    (ShareActionProvider) MenuItemCompat.getActionProvider(actionItem);

            Log.e("mshareActionProvider",shareActionProvider+"");

            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {

                    // Picking a share target ends selection mode.
                    actionMode.finish();
                    actionMode = null;

                    return true;
                }
            });

            shareSelectedApks();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_share:
                    // A click delivered for the share item itself only ends the mode.
                    mode.finish();
                    break;
                case R.id.action_extract:
                    // Bulk extraction needs the same permission as single extraction. Without it,
                    // the request is made and nothing is copied.
                    if (!hasStoragePermission()) {
                        requestStoragePermission();
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        new ExtractTask(MainActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ExtractTask(MainActivity.this, true).execute();
                        System.out.println("backup");
                    }
                    break;
                default:
                    // Returning false leaves unknown items to other handlers.
                    return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The selection is cleared only while the mode is still recorded. actionMode is then
            // set to null, so the next toggle starts a new mode.
            if(actionMode  != null) {
                appAdapter.clearSelection();
            }
            actionMode  = null;
        }
    }
}
