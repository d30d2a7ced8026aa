/*
 * Hosts the settings screen. onCreate places a SettingsFragment in the layout; the fragment loads
 * the preference XML and tracks the red/green colour switch, and onBackPressed returns the switch
 * result to the caller as the "value" extra. Clicking either path preference calls
 * showFileBrowser. It seeds a start directory from the static photo or basemap path, opens a
 * DirectoryChooser when write permission is held, and saves the chosen directory in both the
 * static field and the "UserSettings" shared preferences. State is kept in static fields, so the
 * fragment and the static helpers see the same values.
 */
package com.evnoren.arbokatapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.ArbokatCamera;
import com.evnoren.arbokatapp.control.ArbokatPermissionRequest;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.FileController;
import com.evnoren.arbokatapp.control.MapController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.view.DirectoryChooser;

import java.io.File;

/**************************************************************************
 * Activity zum das Anzeigen der Einstellungen der App.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Switch state captured when the preferences are built; the listener compares each new value
     * against it, so switching back to the starting state reports no change.
     */
    private static boolean old_value;
    /**
     * Reported to the caller on back press. It is reset with the baseline below and then keeps the
     * last value set by the switch listener.
     */
    private static boolean colorChanged;
    /**
     * Directory last picked in the chooser; it is reset to empty before each chooser opens and
     * passed as the chooser's initial selection.
     */
    private static String m_chosenDir = "";
    private static boolean m_newFolderEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Puts a new SettingsFragment into the R.id.settings container; the fragment builds the
        // preference list itself in onCreatePreferences.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With Up hidden, the screen is left through back press, which is where the result for
            // the caller is set.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Return the result to the calling Activity.
        Intent returnIntent = new Intent();
        // The caller reads colorChanged under the "value" key; it is true only if the switch now
        // differs from its state when the fragment was created.
        returnIntent.putExtra("value",colorChanged);
        // RESULT_OK is set on every back press whether or not anything changed, so callers must
        // check the extra.
        setResult(RESULT_OK,returnIntent);
        super.onBackPressed();
    }

    /**************************************************************************
     * Fragment welches die XML mit den Preference's befüllt
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            SwitchPreference mySwitchPreference = null;
            /**************************************************************************
             * Einstellung Rot, Grün farbenblind
             */
            if ((mySwitchPreference = getPreferenceManager().findPreference("red_green")) != null) {
                mySwitchPreference.setSummary(RP.string(R.string.red_green));
                // Baseline taken at fragment creation; colorChanged is reset alongside it, so each
                // opening of the screen starts from no change.
                old_value = mySwitchPreference.isChecked();
                colorChanged = false;
                mySwitchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean value = (boolean) newValue;
                    if (value) {
                        preference.setSummary(RP.string(R.string.blue_green));
                    } else {
                        preference.setSummary(RP.string(R.string.red_green));
                    }
                    // Example: opened with the switch off (old_value false), turning it on gives
                    // true; turning it off again gives false.
                    colorChanged = old_value != value;
                    // Returning true lets the preference store the new checked state.
                    return true;
                });
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Only these two keys open the file browser; the boolean is true for the photo path
            // and false for the basemap path. The click still goes to the superclass afterwards.
            if ("choosenFotoPath".equals(preference.getKey()) || "choosenBasemapPath".equals(preference.getKey()))
                showFileBrowser("choosenFotoPath".equals(preference.getKey()), preference);
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Resolves a start directory and writes it back into the static field. It opens the chooser
     * only if external storage is writable and write permission is granted; otherwise it requests
     * the permission or shows a notice.
     */
    private static void showFileBrowser(boolean isFoto, Preference preference) {
        String path;
        if (isFoto) {
            // With no path set yet, the default is the photo folder name from resources under
            // external storage; FileController.getCurrentPath turns the File into the path string
            // given to the chooser.
            if (ArbokatCamera.chosenFotoPath == null)  {
                File file = new File(CUtil.getExternalStorageDirectory(),
                        preference.getContext().getResources().getString(R.string.offline_dir_fotos));
                path = FileController.getCurrentPath(file);
            } else {
                path = FileController.getCurrentPath(new File(ArbokatCamera.chosenFotoPath));
            }
            // The resolved start path is stored before the chooser opens, so it stays set even if
            // no directory is picked.
            ArbokatCamera.chosenFotoPath = path;

        } else {
            // Same defaulting as the photo branch, using the basemap folder name and
            // MapController.MAP_DIRECTORY.
            if (MapController.MAP_DIRECTORY == null) {
                File file = new File(CUtil.getExternalStorageDirectory(),
                        preference.getContext().getResources().getString(R.string.offline_dir_basemaps));
                path = FileController.getCurrentPath(file);
            } else {
                path = FileController.getCurrentPath(new File(MapController.MAP_DIRECTORY));
            }
            MapController.MAP_DIRECTORY = path;
        }

        if (CUtil.isExternalStorageWriteable()) {
            if (ContextCompat.checkSelfPermission(CContext.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Cleared so the chooser opens without a preselection from an earlier run.
                m_chosenDir = "";
                // The callback runs when a directory is picked. It updates the summary, the static
                // path and the saved setting, using the same key the click handler matched.
                DirectoryChooser directoryChooser = new DirectoryChooser(path, chosenDir -> {
                    m_chosenDir = chosenDir;
                    preference.setSummary(chosenDir);
                    if (isFoto) {
                        ArbokatCamera.chosenFotoPath = chosenDir;
                        savePath("choosenFotoPath", chosenDir);
                    } else {
                        MapController.MAP_DIRECTORY = chosenDir;
                        savePath("choosenBasemapPath", chosenDir);
                        ((MainActivity) CContext.getContext()).checkMenuItems();
                    }
                });
                directoryChooser.chooseDirectory(preference.getContext(), m_chosenDir);
                m_newFolderEnabled = !m_newFolderEnabled;
            } else {
                // Without the grant no chooser opens; the cast needs the preference's context to
                // be the hosting SettingsActivity.
                ArbokatPermissionRequest.requestPermission((SettingsActivity) preference.getContext(), ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
            }
        } else {
            ((SettingsActivity) preference.getContext()).runOnUiThread(() -> {
                // Shows a non-cancelable notice that no external storage is available; nothing is
                // changed on this path.
                new AlertDialog.Builder(preference.getContext())
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage("Sie verfügen über keinen externen Speicher")
                        .setNegativeButton(RP.string(R.string.ok), null)
                        .setCancelable(false) // disallow cancel of AlertDialog on click of back button and outside touch
                        .show();
            });
        }
    }

    /**
     * apply() writes asynchronously, so this returns before the value reaches storage.
     */
    private static void savePath(String id, String path) {
        SharedPreferences settings = CContext.getContext().getSharedPreferences("UserSettings",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(id, path);
        editor.apply();

    }
}
