/*
 * Lists the apps that accept a plain-text ACTION_SEND. On a tap it sends the chosen app either a
 * text message or a file stream, then closes. The launching intent supplies the "uri" of the
 * stream, the "app_name" used in the wording and the "package_name" used in a store link.
 * ResolveInfoAdapter feeds the queried activities to the list, and the item at the tapped position
 * goes to shareTo.
 */
package com.bravovan.darktheme.apkextractor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ShareActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		ListView listView = findViewById(R.id.listview_share);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The query uses a text/plain intent, so only apps that accept text are offered, even
		// though some targets are later sent a file.
		final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
		final ResolveInfoAdapter adapter = new ResolveInfoAdapter(resolveInfos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ResolveInfo info = (ResolveInfo) adapter.getItem(position);
				shareTo(info);
			}
		});
	}

	private Uri getSharedUri() {
		return getIntent().getParcelableExtra("uri");
	}

	private void shareTo(ResolveInfo info) {
		Intent shareOption = null;
		String packageName = info.activityInfo.packageName;
		// The test matches substrings of the target's package name, so any package containing one
		// of these words, such as "line" or "memo", gets a text message. That message carries a
		// store link built from "package_name" instead of the file.
		if (packageName.contains("facebook") || packageName.contains("chaton") || packageName.contains("wechat") || packageName.contains("whatsapp")
				|| packageName.contains("twitter") || packageName.contains("linkedin") || packageName.contains("sgiggle.production") || packageName.contains("hike")
				|| packageName.contains("line") || packageName.contains("apps.docs") || packageName.contains("android.talk") || packageName.contains("clipboard")
				|| packageName.contains("memo") || packageName.contains("mms") || packageName.contains("apps.plus")) {
			shareOption = new Intent(android.content.Intent.ACTION_SEND);
			String label = "Take a look at\"" + getAppName() + "\"-http://play.google.com/store/apps/details?id=" + getIntent().getStringExtra("package_name");
			shareOption.putExtra(android.content.Intent.EXTRA_TEXT, label);
			shareOption.setType("text/plain");
		} else {
			shareOption = new Intent(android.content.Intent.ACTION_SEND);
			shareOption.putExtra(android.content.Intent.EXTRA_SUBJECT, "Take a look at" + "\" " + getAppName() + "\"");
			shareOption.setType("*/*");
			shareOption.putExtra(android.content.Intent.EXTRA_STREAM, getSharedUri());
		}
		// Restricts the intent to the chosen package so no second chooser appears; the screen
		// finishes right after starting it.
		shareOption.setPackage(packageName);
		startActivity(shareOption);
		finish();
	}

	private String getAppName() {
		return getIntent().getStringExtra("app_name");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ResolveInfoAdapter extends BaseAdapter {
		private final List<ResolveInfo> resolveInfos;

		public ResolveInfoAdapter(List<ResolveInfo> resolveInfos) {
			this.resolveInfos = resolveInfos;
		}

		@Override
		public int getCount() {
			return resolveInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return resolveInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in; the label and icon are
			// loaded from the package manager on every bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(ShareActivity.this).inflate(R.layout.share_component_layout, null);
			}
			ImageView icon = convertView.findViewById(R.id.share_app_icon);
			TextView name = convertView.findViewById(R.id.sender_name);
			name.setText(((ResolveInfo) getItem(position)).loadLabel(getPackageManager()));
			icon.setImageDrawable(((ResolveInfo) getItem(position)).loadIcon(getPackageManager()));
			return convertView;
		}
	}
}
