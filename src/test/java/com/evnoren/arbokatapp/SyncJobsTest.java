/*
 * Tests the drawer's cloud jobs (saving, pausing and closing a run, and the photo sync) against
 * the gateway files under the temporary folder. Each test starts the main screen, picks a drawer
 * item, answers its dialogs and waits until the expected message is showing. It then checks the
 * files the server keeps (kv.json for the run's status, outputs/1.json for the uploaded changes)
 * together with the local database. The photo licence is a static field of igService, so it is
 * reset after every test to keep it from reaching the next one.
 */
package com.evnoren.arbokatapp;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.evnoren.arbokatapp.activities.LoginActivity;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.igService;
import com.evnoren.arbokatapp.model.ServiceItems.LicenseSyncDocu;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static com.evnoren.arbokatapp.FotoJobsTest.MediaStoreStandIn;
import static com.evnoren.arbokatapp.FotoJobsTest.click;
import static com.evnoren.arbokatapp.FotoJobsTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest extends AppHarness {
    static final String TREE = "3f1c0a10-5b2e-4c71-9a01-000000000001";

    @After
    public void noSyncLicence() {
        // Puts back a licence with an empty URL and 0. With it, the image download item shows
        // hinweis_21 at once, as syncsPhotosBehindLicence expects before it sets its own licence.
        ReflectionHelpers.setStaticField(igService.class, "licenseSyncDocu", new LicenseSyncDocu("", 0));
    }

    @Test
    public void savesRunToServer() throws Exception {
        MainActivity main = startMain();
        // The inserted photo gives the upload at least one change record to send.
        LocalDBHandler.getInstance().insertFoto(TREE, "a.jpg", "15.04.2024 10:05:00", "Rinde");
        // The first save runs without a network and must only show the connection message; the
        // network is restored before the second try.
        NetworkSwitch.offline();
        nav(main, R.id.nav_save_in_cloud);
        waitFor("the offline message", () -> showing(main.getString(R.string.hinweis_internet_conn)));
        NetworkSwitch.online();

        nav(main, R.id.nav_save_in_cloud);
        waitFor("the upload", () -> showing(main.getString(R.string.hinweis_34)));
        // The server file maps string keys to lists of rows, each row a map of column name to
        // text.
        Map<String, List<Map<String, String>>> outputs = outputs();
        assertEquals(TREE, outputs.get("5").get(0).get("GUID_Baum"));
        assertTrue(outputs.get("6").get(1).get("Statement").startsWith("INSERT INTO tbl_Dokumente"));
        // After the upload, the run's status in kv.json reads "1", and no local change record
        // waits any longer.
        assertEquals("1", kv().get("Status"));
        assertEquals("0", value("SELECT count(*) FROM control_MobileOutputControl WHERE Upload = 0"));
    }

    @Test
    public void pausesRun() throws Exception {
        // Installed before the screen starts, so the backup written while pausing lands in its
        // rows.
        MediaStoreStandIn media = MediaStoreStandIn.install();
        MainActivity main = startMain();
        nav(main, R.id.nav_pause_in_cloud);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor("the pause", () -> showing(main.getString(R.string.hinweis_33)));
        assertEquals("3", kv().get("Status"));
        // Pausing deletes the local database. Its backup appears in the media rows under a name
        // starting with "abk_".
        assertFalse(LocalDBHandler.getInstance().checkIfDatabaseExist());
        assertTrue(media.rows.get(0).getAsString("_display_name").startsWith("abk_"));
        // The second positive click answers the final message, after which LoginActivity is the
        // next activity started.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closesRun() throws Exception {
        MainActivity main = startMain();
        LocalDBHandler.getInstance().insertFoto(TREE, "b.jpg", "15.04.2024 10:05:00", "");
        nav(main, R.id.nav_kontrollvorgang_abschließen);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor("the close", () -> showing(main.getString(R.string.hinweis_32)));
        assertEquals("2", kv().get("Status"));
        // The server's applied.json holds the quoted photo name, so the closing run sent the
        // photo's insert statement. The status then reads "2" and the local database is gone.
        assertTrue(read("kataster/Stadtpark/applied.json").contains("'b.jpg'"));
        assertFalse(LocalDBHandler.getInstance().checkIfDatabaseExist());
    }

    @Test
    public void syncsPhotosBehindLicence() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        // Gives the data directory 1,000,000 blocks, all free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        MainActivity main = startMain();
        nav(main, R.id.menu_item_image_download);
        // Without a licence URL, the download item shows its message at once with no server call,
        // so no wait is needed.
        assertTrue(showing(main.getString(R.string.hinweis_21)));

        // Points the licence at the local gateway's photo endpoint on the port StartApp also uses.
        ReflectionHelpers.setStaticField(igService.class, "licenseSyncDocu", new LicenseSyncDocu("http://127.0.0.1:8765/foto", 500));
        nav(main, R.id.menu_item_image_download);
        waitFor("the download question", () -> showing(main.getString(R.string.hinweis_server_16)));
        click(AlertDialog.BUTTON_POSITIVE);
        // Both server photos must reach the media store before a new photo is taken.
        waitFor("the photos", () -> !media.folders("Baum_1_20240415.jpg").isEmpty() && !media.folders("Baum_3_20240416.jpg").isEmpty());

        String name = FotoJobsTest.takePhoto(main, "neu");
        nav(main, R.id.nav_save_in_cloud);
        waitFor("the upload question", () -> showing(main.getString(R.string.hinweis_server_13)));
        click(AlertDialog.BUTTON_POSITIVE);
        // Where the gateway stores the uploaded photo. The wait also requires exactly one media
        // entry with that name.
        File uploaded = new File(temp.getRoot(), "gateway/fotos/Gruen_1/Stadtpark/" + name);
        waitFor("the photo on the server", () -> uploaded.length() > 0 && media.folders(name).size() == 1);
    }

    @Test
    public void uploadSendsEachChangeOnce() throws Exception {
        MainActivity main = startMain();
        LocalDBHandler.getInstance().insertFoto(TREE, "a.jpg", "15.04.2024 10:05:00", "");
        nav(main, R.id.nav_save_in_cloud);
        waitFor("the first upload", () -> showing(main.getString(R.string.hinweis_34)));
        // Dismissed so the second wait sees the message shown again, not the first upload's dialog
        // still open.
        ShadowDialog.getLatestDialog().dismiss();
        // Deleting the photo records a second change, so the second upload must send only that
        // one.
        LocalDBHandler.getInstance().deleteFoto(TREE, new com.evnoren.arbokatapp.model.Drawable(null, "a.jpg", "", "15.04.2024 10:05:00", true));
        nav(main, R.id.nav_save_in_cloud);
        waitFor("the second upload", () -> showing(main.getString(R.string.hinweis_34)));

        List<Map<String, String>> changes = outputs().get("5");
        // Exactly two change rows, new and cut, prove the first change was not sent again. The cut
        // row names the document type and the user mueller.
        assertEquals(List.of("new", "cut"), List.of(changes.get(0).get("Status"), changes.get(1).get("Status")));
        assertEquals(List.of("Dokument", "mueller"), List.of(changes.get(1).get("Type"), changes.get(1).get("Bearbeiter")));
        // Three statements in total: the two from the first upload (see savesRunToServer) plus the
        // delete.
        assertEquals(3, outputs().get("6").size());
        assertTrue(outputs().get("6").get(2).get("Statement").startsWith("DELETE FROM tbl_Dokumente"));
    }

    @Test
    public void serverRefusalKeepsChanges() throws Exception {
        MainActivity main = startMain();
        LocalDBHandler.getInstance().insertFoto(TREE, "a.jpg", "15.04.2024 10:05:00", "");
        File kvs = new File(temp.getRoot(), "gateway/kataster/Stadtpark/kv.json");
        // The server now has the run issued to schmidt, so pausing as mueller is refused with the
        // server's message.
        Files.writeString(kvs.toPath(), Files.readString(kvs.toPath()).replace("\"UserId\": \"mueller\"", "\"UserId\": \"schmidt\""));
        nav(main, R.id.nav_pause_in_cloud);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor("the refusal", () -> showing(main.getString(R.string.hinweis_server_7) + " " + main.getString(R.string.hinweis_fehlermeldung)
                + ": Der Kontrollvorgang Kontrolle Frühjahr 2025 ist nicht an mueller ausgegeben"));
        // After the refusal, the local database, its one pending change and the status "1" are all
        // kept.
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());
        assertEquals("1", value("SELECT count(*) FROM control_MobileOutputControl WHERE Upload = 0"));
        assertEquals("1", kv().get("Status"));
    }

    // --- helpers ---

    /** Picks an item of the navigation drawer. */
    static void nav(MainActivity main, int id) {
        // Calls the activity's handler directly instead of opening the drawer, then idles so the
        // job starts before the next step.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    Map<String, List<Map<String, String>>> outputs() throws Exception {
        return new Gson().fromJson(read("kataster/Stadtpark/outputs/1.json"), new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
    }

    Map<String, String> kv() throws Exception {
        // Removes only a first line starting with //, so Gson gets plain JSON; the run is the
        // first entry of the list.
        List<Map<String, String>> kvs = new Gson().fromJson(read("kataster/Stadtpark/kv.json").replaceFirst("(?s)^//[^\n]*\n", ""), new TypeToken<List<Map<String, String>>>() {}.getType());
        return kvs.get(0);
    }

    /** The device's network on and off. */
    static class NetworkSwitch {
        /**
         * The network info that was active before offline(), kept so online() can put it back.
         * Calling online() first would set null.
         */
        static android.net.NetworkInfo wifi;

        static void offline() {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            wifi = cm.getActiveNetworkInfo();
            // With no active network info, the save reports the missing connection, as
            // savesRunToServer checks.
            shadowOf(cm).setActiveNetworkInfo(null);
        }

        static void online() {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        }
    }
}
