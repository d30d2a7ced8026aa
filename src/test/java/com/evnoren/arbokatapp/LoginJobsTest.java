/*
 * Robolectric tests that drive LoginActivity through its login form against the gateway served on
 * port 8765 from the "gateway" folder of the temporary store, then check the dialog texts, the
 * started activity and the rows of the local SQLite database. Several tests download a database
 * first and then stop the gateway, so the second login has to run offline from local data. Where
 * the gateway refuses the licence, a test continues with the login's controller by reflection or
 * by building one directly. message() waits for each dialog and dismisses it, so one call returns
 * one dialog's text.
 */
package com.evnoren.arbokatapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoren.arbokatapp.activities.LoginActivity;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.LoginController;
import com.evnoren.arbokatapp.control.igService;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.ServiceItems.LicenseServiceDataItem;
import com.evnoren.arbokatapp.model.ServiceItems.LicenseSyncDocu;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import gateway.GatewayServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppHarness {

    @Test
    public void logsInWithLocalDatabaseWhileServiceIsOutOfReach() throws Exception {
        // The first login creates the local database; stopping the gateway afterwards means every
        // later check in this test runs offline against that database.
        downloadDatabase(startLogin());
        gateway.stop();
        LoginActivity login = startLogin();
        TextView password = login.findViewById(R.id.passwort);
        // An empty password is refused in the form itself, before anything is checked against
        // stored data.
        typeLogin(login, KUNDE, CLOUD, USER, "");
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(password.getError()));
        // A wrong password is checked asynchronously, so the test polls until the field error
        // appears instead of asserting straight away.
        typeLogin(login, KUNDE, CLOUD, USER, "Eiche77");
        waitFor("the password refusal", () -> password.getError() != null);
        assertEquals(login.getString(R.string.error_field_password), password.getError().toString());
        // A refused password must not open any activity; peek leaves the queue untouched for the
        // later check.
        assertNull(shadowOf(login).peekNextStartedActivity());
        typeLogin(login, KUNDE, CLOUD, USER, PASSWORD);
        // Only the stored password opens MainActivity, while the service is still unreachable.
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoModeLogsInWithoutPassword() throws Exception {
        LoginActivity first = startLogin();
        // The demo user logs in with an empty Cloud-ID and an empty password, and the gateway
        // answers with a licence refusal.
        typeLogin(first, "TestApp", "", "demo", "");
        assertEquals("Der angegebene Nutzer ist nicht lizenziert", message());
        // Behind the refused licence: the demo user's first download from the demo cloud.
        LoginController controller = new LoginController(first.getSupportFragmentManager(), "TestApp", "A1234", "demo", "", false);
        // The Kataster name is a static field of igService; it is set here because the licence
        // step that would choose it is skipped.
        igService.KATASTERNAME = KATASTER;
        // The first Kontrollvorgang that getKVs returns for the demo cloud is downloaded directly,
        // and that download leads on to the main screen.
        controller.downloadKV(igService.getKVs("A1234", "demo", "").get(0));
        waitFor("the main screen", () -> shadowOf(first).peekNextStartedActivity() != null);
        // Seven trees come with the downloaded Kataster.
        assertEquals("7", value("SELECT count(*) FROM tbl_Baum"));
        gateway.stop();
        LoginActivity login = startLogin();
        typeLogin(login, "TestApp", "", "demo", "");
        // Offline, the demo user's password field is disabled, and the login still goes through to
        // the main screen.
        assertFalse(login.findViewById(R.id.passwort).isEnabled());
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The Cloud-ID is restored from the earlier download even though the form left it empty.
        assertEquals("A1234", CProperties.CLOUDID);
    }

    @Test
    public void firstLoginIsRefusedByTheLicenceCheck() {
        LoginActivity login = startLogin();
        typeLogin(login, KUNDE, CLOUD, USER, PASSWORD);
        // Without a licence, no selection list is shown, no database is created and no activity
        // starts.
        assertEquals("Der angegebene Nutzer ist nicht lizenziert", message());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("auswahl_list_view"));
        assertFalse(LocalDBHandler.getInstance().checkIfDatabaseExist());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void firstLoginChoosesKatasterAndKontrollvorgangAndDownloadsThem() throws Exception {
        LoginActivity login = startLogin();
        typeLogin(login, KUNDE, CLOUD, USER, PASSWORD);
        // The refusal dialog only has to be dismissed; its text is checked in the test above.
        message();
        // Behind the refused licence: the login's controller goes on as after a granted one.
        Object controller = ReflectionHelpers.getField(login, "loginProcess");
        // A licence item with one Kataster stands for a granted licence of the kind the controller
        // would have read from the service.
        ReflectionHelpers.setField(controller, "licenseServiceDataItem", new LicenseServiceDataItem(1, List.of(KATASTER)));
        // Mounted storage and the write permission let the following download write its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The private step that builds the Kataster list is called directly, and idling the looper
        // then runs its fragment transaction.
        ReflectionHelpers.callInstanceMethod(controller, "createAuswahlListViewKataster");
        shadowOf(Looper.getMainLooper()).idle();
        ListView kataster = login.findViewById(R.id.list_view_auswahl_kataster);
        // Choosing the only Kataster loads its Kontrollvorgänge asynchronously, hence the wait for
        // the second list.
        kataster.performItemClick(null, 0, 0);
        waitFor("the Kontrollvorgang list", () -> login.findViewById(R.id.listview_kontrollgebiet) != null);
        // back from a page over the list: the list's view is built again
        login.oAS_ShowADatenschutz();
        shadowOf(Looper.getMainLooper()).idle();
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView kv = login.findViewById(R.id.listview_kontrollgebiet);
        // The rebuilt list still holds the single Kontrollvorgang and can still be clicked.
        assertEquals(1, kv.getAdapter().getCount());
        kv.performItemClick(null, 0, 0);
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        // The main screen is told that it starts without data of its own.
        assertTrue(main.getBooleanExtra("startedWithoutData", false));
        assertEquals("7", value("SELECT count(*) FROM tbl_Baum"));
        // The download records exactly one link between the user and the cloud.
        assertEquals("1", value("SELECT count(*) FROM control_UserCloud WHERE UserId = ?", USER));
        assertTrue(read("kataster/Stadtpark/kv.json").contains("\"UserId\": \"mueller\""));
    }

    @Test
    public void requestsDemoVersion() throws Exception {
        LoginActivity login = startLogin();
        // The test-version link opens the demo request form as the fragment tagged "demoversion".
        login.findViewById(R.id.textview_testversion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = login.getSupportFragmentManager().findFragmentByTag("demoversion").getView();
        ((TextView) form.findViewById(R.id.institution)).setText("Stadt Grünau");
        ((TextView) form.findViewById(R.id.nachname)).setText("Berger");
        ((TextView) form.findViewById(R.id.email)).setText("berger@example.org");
        ((CheckBox) form.findViewById(R.id.checkBox_agree)).setChecked(true);
        TextView vorname = form.findViewById(R.id.vorname);
        // The first send, with no first name, sets the hint error on that field.
        form.findViewById(R.id.senden_button).performClick();
        assertEquals(login.getString(R.string.hinweis_vorname), String.valueOf(vorname.getError()));
        vorname.setText("Anna");
        form.findViewById(R.id.senden_button).performClick();
        assertTrue(message().startsWith("Vielen Dank"));
        // Exactly one request line arrives, which shows that the refused first send posted
        // nothing.
        String request = read("requests/demo.jsonl");
        assertEquals(1, request.lines().count());
        // The form fields travel as numbered parameters: institution as 1, first name as 3, last
        // name as 4 and e-mail as 5.
        assertTrue(request.contains("\"ParameterDemo1\":\"Stadt Grünau\"") && request.contains("\"ParameterDemo3\":\"Anna\"")
                && request.contains("\"ParameterDemo4\":\"Berger\"") && request.contains("\"ParameterDemo5\":\"berger@example.org\""));
    }

    @Test
    public void uploadsWaitingPhotoFromLoginScreen() throws Exception {
        // The media store holds the photos waiting in the FotoSync folder of each Kataster; the
        // first one keeps its JPEG content for the byte comparison below.
        FotoJobsTest.MediaStoreStandIn media = FotoJobsTest.MediaStoreStandIn.install();
        media.add("Pictures/Baumkontrolle/FotoSync/Stadtpark", "Baum_1_20250301.jpg");
        File photo = media.file(media.lastId);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // Photos below a megabyte, and a second Kataster with a colon in its name: 1.3 MB and 2.1 MB make 3 MB.
        for (String name : new String[]{"Baum_2_20250301.jpg", "Baum_3_20250301.jpg"}) {
            media.add("Pictures/Baumkontrolle/FotoSync/Stadtpark", name);
            // Each of these two photos is overwritten with 700000 zero bytes.
            Files.write(media.file(media.lastId).toPath(), new byte[700000]);
        }
        // The folder of a Kataster whose name contains a colon is named through
        // CUtil.encodeKatasternamen, while the server side keeps the plain name.
        media.add("Pictures/Baumkontrolle/FotoSync/" + CUtil.encodeKatasternamen("Park: West"), "Baum_9_20250301.jpg");
        File west = media.file(media.lastId);
        // 2200000 bytes for the single photo of the second Kataster.
        Files.write(west.toPath(), new byte[2200000]);
        // The customer on the gateway gets the second Kataster as well, so its folder counts as
        // known.
        Files.writeString(store().resolve("customers.json"), read("customers.json").replace("[\"Stadtpark\"]", "[\"Stadtpark\", \"Park: West\"]"));
        // The stored customer number and Cloud-ID let the login screen look for waiting photos
        // before anyone logs in.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                .putString("kunden_nr", KUNDE).putString("cloud_id", CLOUD).commit();
        // The photo sync lies behind its licence, which the stand-in refuses.
        ReflectionHelpers.setStaticField(igService.class, "licenseSyncDocu", new LicenseSyncDocu("http://127.0.0.1:8765/foto", 500));
        try {
            LoginActivity login = startLogin();
            View upload = login.findViewById(R.id.button_upload);
            // The upload button only becomes visible once waiting photos have been found, which
            // happens asynchronously.
            waitFor("the upload button", () -> upload.getVisibility() == View.VISIBLE);
            upload.performClick();
            waitFor("the upload question", () -> ShadowDialog.getLatestDialog() != null);
            // The question gives the total size of all the waiting photos in MB.
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(": 3 MB."));
            FotoJobsTest.click(AlertDialog.BUTTON_POSITIVE);
            // After a confirmed upload, the photos are removed from the sync folders.
            waitFor("the photos to leave the sync folder", () -> !photo.exists() && !west.exists());
            // The first photo arrives byte for byte under the gateway's fotos folder, filed by
            // cloud and Kataster.
            assertArrayEquals(jpeg, Files.readAllBytes(store().resolve("fotos/Gruen_1/Stadtpark/Baum_1_20250301.jpg")));
            assertTrue(Files.exists(store().resolve("fotos/Gruen_1/Park: West/Baum_9_20250301.jpg")));
        } finally {
            // The static licence field outlives this test, so it is reset even if an assertion
            // fails.
            ReflectionHelpers.setStaticField(igService.class, "licenseSyncDocu", new LicenseSyncDocu("", 0));
        }
    }

    @Test
    public void acceptsPrivacyPolicy() throws Exception {
        Intent intent = downloadDatabase(startLogin());
        // setup() runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the privacy dialog without agreeing leaves the consent unset.
        main.findViewById(R.id.senden_button).performClick();
        assertFalse(main.agreedDatenschutz());
        acceptPrivacyPolicy(main);
        // The trees appear on the map only after consent; the overlay is filled asynchronously.
        waitFor("the trees on the map", () -> main.graphicsOverlay != null && !main.graphicsOverlay.getBaumIndexItemList().isEmpty());
        String consent = read("requests/datenschutz.jsonl");
        // The consent request carries the customer number and the user.
        assertTrue(consent.contains("\"Parameter2\":\"1001\"") && consent.contains("\"Parameter3\":\"mueller\""));
        // After the process ends in the background, the screen comes back from its saved state without asking again.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Clearing the statics and the editor imitates a process that has ended, leaving only the
        // saved bundle.
        CProperties.KUNDENNR = CProperties.CLOUDID = null;
        CurrentUser.getInstance().setBearbeiter(null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, intent).setup(state).get();
        // The restored screen does not show the privacy fragment again.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("datenschutz_tag"));
        waitFor("the trees on the map", () -> again.graphicsOverlay != null && !again.graphicsOverlay.getBaumIndexItemList().isEmpty());
    }

    @Test
    public void keepsOldDatabaseWhenStorageIsRefused() {
        // This builds an older Arbokat database: a _METADATA table naming one app table, plus a
        // photo table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Arbokat"), null);
        old.execSQL("CREATE TABLE _METADATA (TABLE_NAME TEXT)");
        old.execSQL("INSERT INTO _METADATA VALUES ('tbl_Baum_App')");
        old.execSQL("CREATE TABLE tbl_Baum_App (GUID_Baum TEXT)");
        old.execSQL("CREATE TABLE tbl_Foto (Datei TEXT)");
        old.close();
        LoginActivity login = startLogin();
        // The login screen asks for storage permission at start; the recorded request is answered
        // twice below.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        // If storage is refused, the old database is kept.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());
        // Once storage is granted, the old database is removed.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(LocalDBHandler.getInstance().checkIfDatabaseExist());
    }

    @Test
    public void serverErrorsBecomeTheAppsMessages() throws Exception {
        // An empty reply.
        gateway.stop();
        // A bare server on the gateway's port, now free after the stop, that replies to every
        // path.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        typeLogin(startLogin(), KUNDE, CLOUD, USER, PASSWORD);
        // The message is the server hint text followed by the client's own reason.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hinweis_server_1) + ": response is empty or null.", message());
        // stop(0) frees the port at once, so the gateway can bind it again.
        empty.stop(0);
        // "Failed: ..." replies: the licence refusal with a local database gets the app's own text and is kept while offline.
        gateway = GatewayServer.start(8765, store().toFile());
        downloadDatabase(startLogin());
        LoginActivity login = startLogin();
        typeLogin(login, KUNDE, CLOUD, USER, PASSWORD);
        // With a local database present, a licence refusal from the server shows hinweis_server_4.
        assertEquals(login.getString(R.string.hinweis_server_4), message());
        gateway.stop();
        typeLogin(login, KUNDE, CLOUD, USER, PASSWORD);
        // Offline, the same login gets msg_no_license and opens nothing.
        assertEquals(login.getString(R.string.msg_no_license), message());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void loginFieldsAreChecked() {
        LoginActivity login = startLogin();
        TextView kunde = login.findViewById(R.id.kundennummer), cloud = login.findViewById(R.id.cloud_id), name = login.findViewById(R.id.name);
        // Apostrophes in customer number and user name, and a hyphen in the Cloud-ID, each set
        // their own field error.
        typeLogin(login, "10'01", "Gruen-1", "o'brien", PASSWORD);
        assertEquals(login.getString(R.string.error_field_username), String.valueOf(kunde.getError()));
        assertEquals(login.getString(R.string.error_field_cloudid), String.valueOf(cloud.getError()));
        assertEquals(login.getString(R.string.error_field_username), String.valueOf(name.getError()));
        // Empty fields are required; a Cloud-ID that starts with a digit is refused.
        typeLogin(login, "", "1Gruen", "", PASSWORD);
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(kunde.getError()));
        assertEquals(login.getString(R.string.error_field_cloudid), String.valueOf(cloud.getError()));
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(name.getError()));
        // "Gruen1" passes, but the empty customer number still stops the login, so no controller
        // is created.
        typeLogin(login, "", "Gruen1", USER, PASSWORD);
        assertNull(cloud.getError());
        assertNull(ReflectionHelpers.getField(login, "loginProcess"));
    }

    private Path store() {
        // The gateway's folder inside the test's temporary directory, where the tests edit its
        // files and read the uploaded ones.
        return temp.getRoot().toPath().resolve("gateway");
    }

    /** Waits for the next message the app shows, closes it and returns its text. */
    private static String message() {
        // Checking isShowing skips dialogs that earlier calls have already dismissed, because the
        // latest dialog stays in place after dismiss.
        waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
