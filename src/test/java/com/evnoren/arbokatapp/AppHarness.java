package com.evnoren.arbokatapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.okhttp.HttpHandler;
import com.evnoren.arbokatapp.activities.LoginActivity;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.LoginController;
import com.evnoren.arbokatapp.control.SecurityManager;
import com.evnoren.arbokatapp.control.igService;
import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import gateway.GatewayServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the gateway stand-in in-process for every test, on the port the app's service addresses
 * name, with a fresh copy of its store; helps the tests reach the app's screens as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static final String KUNDE = "1001", CLOUD = "Gruen_1", USER = "mueller", PASSWORD = "Baum2025", KATASTER = "Stadtpark";

    static {
        useAndroidHttp();
    }

    /**
     * Robolectric leaves java.net.URL on the JDK's HTTP client, which refuses a POST body without
     * setDoOutput(true); Android hands http: URLs to its own client, which doesn't. Do as Android does.
     */
    static void useAndroidHttp() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
        } catch (Error alreadySet) {
            // set once per JVM
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected GatewayServer gateway;

    @Before
    public void startGateway() throws Exception {
        // Robolectric's default network has no type name, which the app reads; this one is Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        gateway = GatewayServer.start(8765, temp.newFolder("gateway"));
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Behind the licence check (which the stand-in always refuses): the login's own download code
     * fetches the Kontrollvorgänge of the Kataster and builds the local database from the first.
     * Returns the intent with which the login screen starts the main screen.
     */
    protected static Intent downloadDatabase(LoginActivity login) throws Exception {
        ShadowAlertDialog.reset();
        typeLogin(login, KUNDE, CLOUD, USER, PASSWORD);
        waitFor("the licence check's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        String hash = SecurityManager.getMD5HashCode(USER, PASSWORD);
        LoginController controller = new LoginController(login.getSupportFragmentManager(), KUNDE, CLOUD, USER, hash, false);
        igService.KATASTERNAME = KATASTER;
        List<KontrollvorgangItem> kvs = igService.getKVs(CLOUD, USER, hash);
        controller.downloadKV(kvs.get(0));
        waitFor("the main screen to be started", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());
        return shadowOf(login).getNextStartedActivity();
    }

    /** Downloads the database and opens the main screen as the login does, with its trees loaded. */
    protected static MainActivity startMain() throws Exception {
        Intent intent = downloadDatabase(startLogin());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        if (!main.agreedDatenschutz()) acceptPrivacyPolicy(main);
        waitFor("the trees on the map", () -> main.graphicsOverlay != null && !main.graphicsOverlay.getBaumIndexItemList().isEmpty());
        // the loading task has finished (it shows the locate button last but one)
        waitFor("the loaded map", () -> main.findViewById(R.id.toggleButton).getVisibility() == android.view.View.VISIBLE);
        return main;
    }

    /** Types the login data into the login screen and taps Anmelden. */
    protected static void typeLogin(LoginActivity login, String kunde, String cloud, String user, String password) {
        ((TextView) login.findViewById(R.id.kundennummer)).setText(kunde);
        ((TextView) login.findViewById(R.id.cloud_id)).setText(cloud);
        ((TextView) login.findViewById(R.id.name)).setText(user);
        ((TextView) login.findViewById(R.id.passwort)).setText(password);
        login.findViewById(R.id.anmelden_button).performClick();
    }

    /** Ticks the consent box of the privacy page that the main screen shows first, and sends it. */
    protected static void acceptPrivacyPolicy(MainActivity main) {
        ((CheckBox) main.findViewById(R.id.checkBox_agree)).setChecked(true);
        main.findViewById(R.id.senden_button).performClick();
        waitFor("the consent to be sent", main::agreedDatenschutz);
    }

    /** The first column of the first row of a query on the app's database, REAL values in full. */
    protected static String value(String sql, String... args) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("Arbokat").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) return null;
            return c.getType(0) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(0)) : c.getString(0);
        }
    }

    /** A file of the gateway stand-in's store. */
    protected String read(String file) throws Exception {
        return Files.readString(temp.getRoot().toPath().resolve("gateway/" + file));
    }
}
