/*
 * Settings screen over the "app_pref" preferences. It sets whether new installs are backed up
 * automatically, whether that backup asks first, and the sort order, and it shows the saved backup
 * folder. The install prompt needs permission to draw over other apps, so on API 23+ the
 * "auto_backup_dialog" flag is forced to match that permission when the screen is created and
 * whenever an activity result returns. onResume then reloads both switches and the folder path
 * from preferences, so a folder chosen in FileListActivity appears on return.
 */
package com.bravovan.darktheme.apkextractor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView pathView;
    private Switch autoBackupSwitch;
    private Switch dialogSwitch;

    private SharedPreferences prefs;

    /**
     * Sends the user to the system overlay-permission screen; the outcome is picked up in
     * onActivityResult.
     */
    private void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("For showing an app installation prompt dialog required a permission SHOW_SYSTEM_ALERT_WINDOW, So please fulfill this functionality allow application " +
                "to access this permission.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        startActivityForResult(intent, 2);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void saveSortOrder(RadioButton radioButton) {
        if (radioButton != null) {
            // The stored value is the checked button's view id, not an index; 0 means nothing has
            // been saved yet.
            prefs.edit().putInt("sort_order", radioButton.getId()).apply();
        }
    }

    private void updateDialogSwitchVisibility() {
        // The prompt switch only matters when auto backup is on, so it is hidden otherwise.
        dialogSwitch.setVisibility(autoBackupSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are not checked. On API 23+ any returning result resyncs the
        // prompt flag with the current overlay permission, so a denied permission leaves the flag
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                dialogSwitch.setChecked(true);
            } else {
                dialogSwitch.setChecked(false);
            }
            prefs.edit().putBoolean("auto_backup_dialog", dialogSwitch.isChecked()).apply();
        }
    }

    @Override
    public void onClick(View v) {
        // The switches are handled on click, after they toggle, so isChecked already gives the new
        // state.
        switch (v.getId()) {
            case R.id.switch_auto_backup:
                prefs.edit().putBoolean("auto_backup", autoBackupSwitch.isChecked()).apply();
                updateDialogSwitchVisibility();
                break;
            case R.id.switch_conformation_dialog:
                // Turning the prompt on without overlay permission is undone at once and the
                // permission dialog is shown. The flag is saved only when permission is present or
                // not needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    dialogSwitch.setChecked(false);
                    showOverlayPermissionDialog();
                } else {
                    prefs.edit().putBoolean("auto_backup_dialog", dialogSwitch.isChecked()).apply();
                }
                break;
            // Every other view registered here, the header and the path line, opens the folder
            // browser, where choosing a folder updates "current_path".
            default:
                Intent intent = new Intent(this, FileListActivity.class);
                startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefs = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.header).setOnClickListener(this);
        pathView = findViewById(R.id.description);
        autoBackupSwitch = findViewById(R.id.switch_auto_backup);
        dialogSwitch = findViewById(R.id.switch_conformation_dialog);
        autoBackupSwitch.setOnClickListener(this);
        dialogSwitch.setOnClickListener(this);
        findViewById(R.id.description).setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                dialogSwitch.setChecked(true);
            } else {
                dialogSwitch.setChecked(false);
            }
            prefs.edit().putBoolean("auto_backup_dialog", dialogSwitch.isChecked()).apply();
        }
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        RadioGroup rg_sort_order = findViewById(R.id.rg_sort_order);
        // The listener is attached before the saved button is checked, so restoring the check
        // below also writes its id back. A stored 0, for example, is saved again as the name
        // button's id.
        rg_sort_order.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                saveSortOrder(radioButton);
            }
        });
        int id = prefs.getInt("sort_order", 0);
        if (id == 0) {
            id = R.id.rb_sort_by_name;
        }
        RadioButton radioButton = rg_sort_order.findViewById(id);
        // An id that no button has any more falls back to sorting by name.
        if (radioButton == null) {
            radioButton = rg_sort_order.findViewById(R.id.rb_sort_by_name);
        }
        radioButton.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Up finishes the screen, and the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same default folder as FileListActivity uses, so both screens show the same path before
        // anything is saved.
        String path = prefs.getString("current_path", Environment.getExternalStorageDirectory().toString() + "/APK_Extractor");
        boolean ab_state = prefs.getBoolean("auto_backup", true);
        boolean dialog_state = prefs.getBoolean("auto_backup_dialog", true);
        // setChecked fires no click listener, so nothing is written back here; only the prompt
        // switch's visibility is refreshed.
        autoBackupSwitch.setChecked(ab_state);
        dialogSwitch.setChecked(dialog_state);
        updateDialogSwitchVisibility();
        pathView.setText(path);
    }
}
