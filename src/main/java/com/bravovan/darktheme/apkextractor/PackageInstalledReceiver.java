/*
 * Handles a package broadcast by extracting the APK of the package named in its data URI, either
 * at once or after a prompt drawn over other apps. Both paths end in startExtraction, which starts
 * ApkExtractService with the name as the "package_name" extra. The "auto_backup" and
 * "auto_backup_dialog" flags in "app_pref", both true by default, decide which path runs.
 */
package com.bravovan.darktheme.apkextractor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PackageInstalledReceiver extends BroadcastReceiver {

	private void startExtraction(Context context, String packageName) {
		Intent intent = new Intent(context, ApkExtractService.class);
		intent.putExtra("package_name", packageName);
		context.startService(intent);
	}

	private void showExtractPrompt(final Context context, final String packageName) {
		// A receiver has no activity window, so the dialog is built on the application context.
		// Its window is later typed as a system alert, which relies on the overlay permission
		// checked in onReceive.
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context.getApplicationContext()).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View contentView = LayoutInflater.from(context).inflate(R.layout.content_prompt_dialog, null, false);
		contentView.findViewById(R.id.tv_extract).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startExtraction(context, packageName);
				dialog.dismiss();
			}
		});
		contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Not cancelable, so only the two buttons close it. Extract starts the service first and
		// then dismisses.
		dialog.setCancelable(false);
		dialog.setView(contentView);
		dialog.show();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getDataString();
		// The data string has the form "package:<name>", so "package:org.sample.app" becomes
		// "org.sample.app".
		packageName = packageName.replace("package:", "");
		SharedPreferences preferences = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		if (preferences.getBoolean("auto_backup", true) && !TextUtils.isEmpty(packageName)) {
			// The prompt is used only when its flag is on, the API level is 23 or higher and
			// overlay permission is granted. Otherwise, including on every older API level,
			// extraction starts without asking.
			if (preferences.getBoolean("auto_backup_dialog", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
				showExtractPrompt(context, packageName);
			} else {
				startExtraction(context, packageName);
			}
		}
	}
}
