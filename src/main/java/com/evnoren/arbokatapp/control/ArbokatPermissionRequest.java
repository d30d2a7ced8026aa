/*
 * Asks for storage or fine-location access according to permissionType. From Android M on, it
 * starts the runtime request only while the permission is not yet granted, passing the type
 * constant as request code so the activity's result callback can tell the requests apart. Below M,
 * it instead shows a non-cancelable hint dialog: the storage variants open the app settings from
 * its button, while the location variant also resets a ToggleButton passed in as v. An unknown
 * type does nothing.
 */
package com.evnoren.arbokatapp.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.evnoren.arbokatapp.R;

public class ArbokatPermissionRequest {

    /**
     * These values double as request codes for requestPermissions. Both storage codes ask for the
     * same permission and differ only in the code reported back.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 2;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4 = 3;

    public static void requestPermission(Activity act, int permissionType, View v) {
        switch (permissionType) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When the permission is already granted, no request is made, so no result
                    // callback follows.
                    if (ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }
                // android < 6.0
                else {
                    // The dialog is posted with runOnUiThread, so this branch may be entered from
                    // a background thread.
                    act.runOnUiThread(() -> new AlertDialog.Builder(act)
                            .setTitle(RP.string(R.string.hinweis))
                            .setMessage(RP.string(R.string.hinweis_speicher))
                            .setNegativeButton(RP.string(R.string.ok), (dialog, which) -> {
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_SETTINGS);
                                act.startActivity(intent);
                            }).setCancelable(false).show());
                }
                break;
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        act.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                    }
                }
                // android < 6.0
                else {
                    // v may be null; only a ToggleButton is reset to unchecked, and other views
                    // are left alone.
                    if (v != null)
                        if (v instanceof ToggleButton) {
                            ((ToggleButton) v).setChecked(false);
                        }
                    // Unlike the storage branches, this dialog is built directly, so this path
                    // must run on the UI thread. Its OK button only closes it.
                    new AlertDialog.Builder(act)
                            .setTitle(RP.string(R.string.hinweis))
                            .setMessage(RP.string(R.string.hinweis_standort))
                            .setNegativeButton(RP.string(R.string.ok), null).setCancelable(false).show();
                }
                break;
            // Same flow as PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, differing only in the
            // request code passed to the system.
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4);
                    }
                }
                // android < 6.0
                else {
                    act.runOnUiThread(() -> new AlertDialog.Builder(act)
                            .setTitle(RP.string(R.string.hinweis))
                            .setMessage(RP.string(R.string.hinweis_speicher))
                            .setNegativeButton(RP.string(R.string.ok), (dialog, which) -> {
                                // Einstellungen öffnen
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_SETTINGS);
                                act.startActivity(intent);
                            }).setCancelable(false).show());
                }
                break;
        }
    }
}
