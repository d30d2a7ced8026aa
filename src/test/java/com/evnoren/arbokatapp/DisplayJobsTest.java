/*
 * Drives the main screen through display jobs after the shared start-up: label and filter
 * switches, settings, both statistics screens and the CSV work report, the information pages,
 * restoring a database backup, choosing the photo folder, base maps and offline vector data, and
 * the move of old files on Android Q. The helpers at the end idle the main looper and lay out the
 * map list, so that waitFor can keep polling until background work has shown its result.
 * MediaStoreStandIn from FotoJobsTest serves the tests that store files through MediaStore.
 */
package com.evnoren.arbokatapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.activities.SettingsActivity;
import com.evnoren.arbokatapp.control.ArbokatCamera;
import com.evnoren.arbokatapp.control.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp.control.FileController;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.MapController;
import com.evnoren.arbokatapp.view.fragments.StatisticFragmentNew;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import static com.evnoren.arbokatapp.FotoJobsTest.MediaStoreStandIn;
import static com.evnoren.arbokatapp.SyncJobsTest.TREE;
import static com.evnoren.arbokatapp.SyncJobsTest.nav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayJobsTest extends AppHarness {

    @Test
    public void switchesLabelsAndFilters() throws Exception {
        MainActivity main = startMain();
        // Each nav call with the same id flips the static flag, so the second call restores the
        // starting value.
        nav(main, R.id.show_baumnummer);
        assertTrue(ArbokatGraphicsOverlay.SHOWNUMMERN);
        nav(main, R.id.show_baumnummer);
        assertFalse(ArbokatGraphicsOverlay.SHOWNUMMERN);

        // The filter toggles between KVS and NO_FILTER in the same way.
        nav(main, R.id.filter_kvs);
        assertEquals(ArbokatGraphicsOverlay.FILTER.KVS, ArbokatGraphicsOverlay.SELECTED_FILTER);
        nav(main, R.id.filter_kvs);
        assertEquals(ArbokatGraphicsOverlay.FILTER.NO_FILTER, ArbokatGraphicsOverlay.SELECTED_FILTER);

        nav(main, R.id.menu_item_settings);
        // Settings is started for result, so the activity is built from the intent that main
        // queued.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("red_green").performClick();
        // Leaving by back must both store the preference and return it to main as the "value"
        // extra of the result intent.
        settings.onBackPressed();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("red_green", false));
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("value", false));
    }

    @Test
    public void showsStatisticsForPeriod() throws Exception {
        MainActivity main = startMain();
        // The counts are read from the overlay before the screen opens, so the chart is checked
        // against the same tree data: the first slice must equal counts[0] minus counts[6] and
        // counts[7], and the second must equal counts[6].
        int[] counts = main.graphicsOverlay.getTreeStatistics();
        nav(main, R.id.menu_item_statistics);
        waitFor("the statistics", () -> fragment(main, "statistics") != null);
        View view = fragment(main, "statistics").getView();
        PieChart kvs = view.findViewById(R.id.statistics_not_secure_chart);
        assertEquals(counts[0] - counts[6] - counts[7], kvs.getData().getDataSet().getEntries().get(0).getValue(), 0);
        assertEquals(counts[6], kvs.getData().getDataSet().getEntries().get(1).getValue(), 0);

        view.findViewById(R.id.statistics_header_card).performClick();
        // Tapping the header opens the period dialog. Only the start date is changed, and the
        // shown period must then contain it.
        Dialog dates = ShadowDialog.getLatestDialog();
        ((TextView) dates.findViewById(R.id.statistics_user_from)).setText("01.01.2025");
        dates.findViewById(R.id.btn_okay).performClick();
        TextView period = view.findViewById(R.id.statistics_date);
        waitFor("the new period", () -> period.getText().toString().contains("01.01.2025"));
    }

    /** The statistics screen that loads its figures in the background shows them once loaded, and again for a new period. */
    @Test
    public void showsStatisticsLoadedInBackground() throws Exception {
        MainActivity main = startMain();
        // This screen is shown directly by tag rather than through the menu. fragment() fetches it
        // again on every poll, because it only exists once the transaction commits.
        main.showFragment("statistics_new", new StatisticFragmentNew(), null);
        // 5 is the same figure that the CSV test expects on the einzelbaeume line.
        waitFor("the loaded statistics", () -> "5".equals(((TextView) fragment(main, "statistics_new").getView().findViewById(R.id.statistics_all_trees_kv_single)).getText().toString()));
        fragment(main, "statistics_new").getView().findViewById(R.id.statistics_header_card).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        ((TextView) dates.findViewById(R.id.statistics_user_from)).setText("01.01.2025");
        dates.findViewById(R.id.btn_okay).performClick();
        waitFor("the new period", () -> ((TextView) fragment(main, "statistics_new").getView().findViewById(R.id.statistics_date)).getText().toString().contains("01.01.2025"));
    }

    @Test
    public void sharesWorkReportAsCsv() throws Exception {
        // Installed first, because the report is written through MediaStore.
        MediaStoreStandIn media = MediaStoreStandIn.install();
        MainActivity main = startMain();
        nav(main, R.id.menu_item_statistics);
        waitFor("the statistics", () -> fragment(main, "statistics") != null);
        View share = fragment(main, "statistics").getView().findViewById(R.id.share_button);
        // Without the storage permission, the first tap only asks for it.
        share.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share.performClick();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and the CSV travels as its
        // EXTRA_STREAM content URI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decoded as Windows-1252; with another charset the ü of "Frühjahr" would not match.
        String text = new String(main.getContentResolver().openInputStream(csv).readAllBytes(), Charset.forName("Windows-1252"));
        assertTrue(text, text.startsWith(main.getString(R.string.arbeitsnachweis) + " Kontrolle Frühjahr 2025 - mueller"));
        assertTrue(text, text.contains(main.getString(R.string.einzelbaeume) + ";5\n"));
        // The first media row is the report, filed under
        // Download/Baumkontrolle/<Kataster>/Arbeitsnachweise/.
        assertEquals("Download/Baumkontrolle/Stadtpark/Arbeitsnachweise/", media.rows.get(0).getAsString("relative_path"));
    }

    @Test
    public void opensInformationPages() throws Exception {
        MainActivity main = startMain();
        // Each row holds the menu id, the expected header and the expected body text of one page,
        // all shown under the tag "information".
        int[][] pages = {{R.id.arbokat_hilfe, R.string.menu_icon_help, R.string.label_help_text},
                {R.id.arbokat_about, R.string.menu_icon_about, R.string.label_about_text},
                {R.id.impressum, R.string.menu_icon_impressum, R.string.label_impressum_text}};
        for (int[] page : pages) {
            nav(main, page[0]);
            View view = fragment(main, "information").getView();
            assertEquals(main.getString(page[1]), ((TextView) view.findViewById(R.id.header_txt)).getText().toString());
            assertTrue(shows(view, main.getString(page[2])));
        }
        // The privacy page has its own fragment tag and no header check.
        nav(main, R.id.arbokat_datenschutz);
        assertTrue(shows(fragment(main, "datenschutz_tag").getView(), main.getString(R.string.label_datenschutz_text)));
    }

    @Test
    public void restoresBackedUpDatabase() throws Exception {
        MediaStoreStandIn.install();
        MainActivity main = startMain();
        // The backup is taken before the extra photo row exists, so restoring it must drop that
        // row again.
        FileController.copyDBToExternalStorage(main);
        LocalDBHandler.getInstance().insertFoto(TREE, "a.jpg", "15.04.2024 10:05:00", "");
        assertNotNull(value("SELECT Datei FROM tbl_Dokumente WHERE Datei = 'a.jpg'"));

        nav(main, R.id.arbokat_hilfe);
        View layout = fragment(main, "information").getView().findViewById(R.id.popup_information_layout);
        // Eleven taps followed by two long presses on the help page's layout start the restore;
        // idling the looper lets it finish before the database is read again.
        for (int i = 0; i < 11; i++) layout.performClick();
        layout.performLongClick();
        layout.performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(value("SELECT Datei FROM tbl_Dokumente WHERE Datei = 'a.jpg'"));
        // Two rows remain, as many as the copy held when it was taken.
        assertEquals("2", value("SELECT count(*) FROM tbl_Dokumente"));
    }

    @Test
    public void choosesPhotoFolderInSettings() throws Exception {
        MainActivity main = startMain();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The target folder is created under the current photo path first, so that the chooser has
        // a folder to walk into.
        File folder = new File(ArbokatCamera.chosenFotoPath, "Stadtpark");
        assertTrue(folder.mkdirs());
        nav(main, R.id.menu_item_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.findPreference("choosenFotoPath").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView folders = chooser.findViewById(R.id.listview_directory_chooser);
        // For each name in turn, clicking its entry opens that folder, so the chooser descends to
        // …/Stadtpark; a name that the list doesn't show is skipped.
        for (String name : new String[]{"Baumkontrolle", "Fotos", "Stadtpark"})
            for (int i = 0; i < folders.getAdapter().getCount(); i++)
                if (name.equals(folders.getAdapter().getItem(i))) folders.performItemClick(null, i, i);
        chooser.findViewById(R.id.button_uebernehmen_dc).performClick();
        // Both the stored preference and the static ArbokatCamera.chosenFotoPath must hold the
        // canonical form of the path.
        assertEquals(folder.getCanonicalPath(), main.getSharedPreferences("UserSettings", 0).getString("choosenFotoPath", null));
        assertEquals(folder.getCanonicalPath(), ArbokatCamera.chosenFotoPath);
    }

    @Test
    public void choosesBaseMapAndKeepsMapDataOffline() throws Exception {
        MainActivity main = startMain();
        nav(main, R.id.menu_item_online_layer);
        // The list fills in the background; row() returns null until the named entry has been laid
        // out.
        waitFor("the online maps", () -> row(main, "Baumscheiben Stadtpark") != null);
        View accept = fragment(main, "map_fragment").getView().findViewById(R.id.btn_accept_basemap);
        // Accept stays disabled until a map row is picked.
        assertFalse(accept.isEnabled());
        row(main, "Topographie").performClick();
        assertTrue(accept.isEnabled());
        // The vector entry's action icon downloads its data, and exactly one .geodatabase file
        // must then appear under the app's external storage.
        row(main, "Baumscheiben Stadtpark").findViewById(R.id.imageView_action).performClick();
        File dir = FileController.getExternalStorageDirectory(main);
        waitFor("the vector data", () -> geodatabases(dir).size() == 1);
        accept.performClick();
        assertEquals("Topographie", MapController.getInstance().getSelectedMapItems().get(0).getName());

        nav(main, R.id.menu_item_offline_layer);
        waitFor("the offline maps", () -> row(main, "Baumscheiben Stadtpark") != null);
        row(main, "Baumscheiben Stadtpark").performClick();
        fragment(main, "map_fragment").getView().findViewById(R.id.btn_accept_basemap).performClick();
        // The map view's map is read by reflection; a FeatureLayer among its operational layers
        // shows that the offline vector data was added.
        waitFor("the vector layer on the map", () -> ReflectionHelpers.<ArcGISMap>getField(main.mMapView, "map").getOperationalLayers().stream().anyMatch(l -> l instanceof FeatureLayer));

        nav(main, R.id.menu_item_offline_layer);
        waitFor("the offline maps", () -> row(main, "Baumscheiben Stadtpark") != null);
        // On the offline list, the same icon deletes the data after the confirmation, leaving no
        // .geodatabase behind.
        row(main, "Baumscheiben Stadtpark").findViewById(R.id.imageView_action).performClick();
        FotoJobsTest.click(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), geodatabases(dir));
    }

    @Test
    public void refusedTokenStartsNoDownload() throws Exception {
        MainActivity main = startMain();
        // Registers a /token handler on the gateway's HttpServer that answers 401 with no body
        // (length -1), so the token request fails.
        ReflectionHelpers.<com.sun.net.httpserver.HttpServer>getField(gateway, "server").createContext("/token", ex -> {
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        nav(main, R.id.menu_item_online_layer);
        waitFor("the online maps", () -> row(main, "Baumscheiben Stadtpark") != null);
        row(main, "Baumscheiben Stadtpark").findViewById(R.id.imageView_action).performClick();
        // The download must end in the hinweis dialog and leave no geodatabase.
        waitFor("the error message", () -> FotoJobsTest.showing(main.getString(R.string.hinweis)));
        assertEquals(List.of(), geodatabases(FileController.getExternalStorageDirectory(main)));
    }

    @Test
    public void movesOldMapDataAndPhotosOnAndroidQ() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        File maps = new File(Environment.getExternalStorageDirectory(), "Karten"), fotos = new File(Environment.getExternalStorageDirectory(), "AlteFotos");
        assertTrue(new File(maps, "Basemaps/Cache").mkdirs() && fotos.mkdirs());
        Files.writeString(new File(maps, "Basemaps/Topographie.tpk").toPath(), "tpk");
        // The old photo takes the name of a Typ 0 document, so the move finds it among the names
        // from queryDokumenteNames.
        String foto = value("SELECT Datei FROM tbl_Dokumente WHERE Typ = 0");
        Files.writeString(new File(fotos, foto).toPath(), "jpg");
        // commit writes both paths synchronously, before the move reads them.
        main.getSharedPreferences("UserSettings", 0).edit().putString("choosenBasemapPath", maps.getPath()).putString("choosenFotoPath", fotos.getPath()).commit();

        // the main screen's loading runs this move on Android Q only, so the test does it as Q
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is put back in finally, so the changed version cannot outlast this call, even if
        // it throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            FileController.copyFilesFromOldToNewFilesystem(main, LocalDBHandler.getInstance().queryDokumenteNames(main));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The map file must land below getPathMapData with its sub-path kept, and the photo in
        // MediaStore under Pictures/Baumkontrolle/Stadtpark/.
        assertEquals("tpk", Files.readString(new File(FileController.getPathMapData(), "Basemaps/Topographie.tpk").toPath()));
        assertEquals("Pictures/Baumkontrolle/Stadtpark/", media.folders(foto).get(0));
    }

    // --- helpers ---

    static List<String> geodatabases(File dir) {
        // Walks every level below dir. The stream is closed by try-with-resources, and an
        // IOException, such as one for a missing dir, fails the test as a RuntimeException.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            return files.map(String::valueOf).filter(f -> f.endsWith(".geodatabase")).collect(java.util.stream.Collectors.toList());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The row of the map list that shows this name. */
    static View row(MainActivity main, String name) {
        // Returns null while the fragment or its view is missing, so that waitFor keeps polling.
        Fragment list = fragment(main, "map_fragment");
        if (list == null || list.getView() == null) return null;
        ViewGroup rows = list.getView().findViewById(R.id.list);
        // A fixed 1080 by 1920 measure and layout pass makes the list create its child rows; only
        // rows that fit in that height are searched.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.text_mapItem);
            if (text != null && name.contentEquals(text.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    static Fragment fragment(MainActivity main, String tag) {
        // Idling first runs pending fragment transactions, so a fragment just shown can be found
        // by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Whether a text view below the view shows this text. */
    static boolean shows(View view, String text) {
        // Searches depth-first through every descendant; contentEquals compares the characters of
        // the CharSequence, styled or not.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
