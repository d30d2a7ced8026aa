/*
 * Robolectric tests of MainActivity's map: each test opens the main screen with downloaded
 * Kataster data, touches Web Mercator points through the map view's touch listener, and then
 * checks the CSelectedBaum selection, the panel texts and the SQLite rows through value(). Some
 * tests first rewrite a SQL file in the gateway folder, so that the download brings changed field
 * rules or columns. tap and drag turn map points into screen points and feed MotionEvents, idling
 * the main looper past the gesture timeouts so that taps and long presses get resolved. DB values
 * are compared with a tolerance of 2 map units where the coordinates come from screen pixels.
 */
package com.evnoren.arbokatapp;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapJobsTest extends AppHarness {
    /**
     * TREE lacks its last digit; the tests append 1 to 7 to build each tree's GUID_Baum.
     */
    private static final String TREE = "3f1c0a10-5b2e-4c71-9a01-00000000000", NAVIGATION = "com.google.android.apps.maps";

    @Test
    public void selectsTreeBrowsesTabsAndSteps() throws Exception {
        MainActivity main = startMain();
        // A single tap selects tree 1 and fills the panel with its number and species.
        tap(main, 1288560, 6129700, false);
        assertEquals(TREE + 1, CSelectedBaum.getInstance().getGuid_Baum());
        assertEquals("1", text(main, R.id.name));
        assertEquals("Tilia cordata", text(main, R.id.baumart));
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        // Stepping to the next feature keeps the panel page and shows tree 2's trunk symptoms;
        // stepping back clears them again.
        main.findViewById(R.id.button_next_feature).performClick();
        idle(0);
        assertEquals("2", text(main, R.id.name));
        assertTrue(((TextView) pager.findViewById(R.id.symptome_stamm)).getText().toString().contains("Rindenschaden"));
        main.findViewById(R.id.button_previous_feature).performClick();
        idle(0);
        assertEquals("1", text(main, R.id.name));
        assertFalse(((TextView) pager.findViewById(R.id.symptome_stamm)).getText().toString().contains("Rindenschaden"));
        // A tap where no feature lies clears the selected graphic.
        tap(main, 1288500, 6129650, false);
        assertNull(main.graphicsOverlay.getSelectedGraphic());
    }

    @Test
    public void findsTreeByTag() throws Exception {
        // The last column of the Kataster settings row changes from 0 to 1; after that the menu
        // offers tags and search matches the Plakette.
        edit("kataster/Stadtpark/data.sql", "INSERT INTO control_Katastereinstellungen VALUES (1, '', 1, 0)", "INSERT INTO control_Katastereinstellungen VALUES (1, '', 1, 1)");
        MainActivity main = startMain();
        assertEquals("Plaketten anzeigen", ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.show_baumnummer).getTitle().toString());
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("P-099", true);
        idle(0);
        // An unknown tag gives a not-found message instead of a selection.
        assertEquals("Plakette: nicht gefunden", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        search.setQuery("P-003", true);
        idle(0);
        assertEquals(TREE + 3, CSelectedBaum.getInstance().getGuid_Baum());
    }

    @Test
    public void findsTreeByNumber() throws Exception {
        MainActivity main = startMain();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.search).getActionView();
        // Plain digits search by tree number.
        search.setQuery("99", true);
        idle(0);
        assertEquals("Baumnummer: nicht gefunden", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        search.setQuery("3", true);
        idle(0);
        assertEquals(TREE + 3, CSelectedBaum.getInstance().getGuid_Baum());
        assertEquals("3", text(main, R.id.name));
    }

    @Test
    public void routesToSelectedTree() throws Exception {
        MainActivity main = startMain();
        tap(main, 1288560, 6129700, false);
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        // With no app installed that handles the route intent, the app shows a message and starts
        // nothing.
        toolbar.getMenu().performIdentifierAction(R.id.directions, 0);
        idle(0);
        assertEquals("Keine Karten-App für die Route installiert.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ComponentName maps = new ComponentName(NAVIGATION, NAVIGATION + ".Navigation");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("google.navigation");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity with a google.navigation VIEW filter makes the route intent
        // resolvable.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, filter);
        toolbar.getMenu().performIdentifierAction(R.id.directions, 0);
        Intent route = shadowOf(main).getNextStartedActivity();
        // The scheme-specific part has a two-character prefix before "lat,lon"; the tree's Web
        // Mercator point arrives there as latitude and longitude.
        String[] latLon = route.getData().getSchemeSpecificPart().substring(2).split(",");
        assertEquals(48.137, Double.parseDouble(latLon[0]), 0.001);
        assertEquals(11.575, Double.parseDouble(latLon[1]), 0.001);
        // The intent names the navigation package explicitly.
        assertEquals(NAVIGATION, route.getPackage());
    }

    @Test
    public void showsOwnPosition() throws Exception {
        MainActivity main = startMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = main.getSystemService(LocationManager.class);
        // With GPS off, the toggle shows a hint and does not start the location display.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.toggleButton).performClick();
        idle(0);
        assertEquals("Bitte GPS aktivieren.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(main.mMapView.getLocationDisplay().isStarted());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.toggleButton).performClick();
        idle(0);
        assertTrue(main.mMapView.getLocationDisplay().isStarted());
        // The button for a new feature is shown once the own position is displayed.
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_newFeature).getVisibility());
    }

    @Test
    public void addsTreeWhereLongPressed() throws Exception {
        MainActivity main = startMain();
        // A long press on an empty spot opens the add_graphic choice.
        tap(main, 1288520, 6129680, true);
        fragmentView(main, "add_graphic").findViewById(R.id.btn_decide_add_tree).performClick();
        idle(0);
        // The new tree is the eighth row and is selected at once.
        assertEquals("8", value("SELECT count(*) FROM tbl_Baum"));
        String guid = CSelectedBaum.getInstance().getGuid_Baum();
        // A single tree is stored with the logged-in user as editor.
        assertEquals("Einzelbaum|mueller", value("SELECT Baum_Kategorie || '|' || Bearbeiter FROM tbl_Baum WHERE GUID_Baum = ?", guid));
        assertEquals(1288520, Double.parseDouble(value("SELECT X FROM tbl_Baum WHERE GUID_Baum = ?", guid)), 2);
        assertEquals(6129680, Double.parseDouble(value("SELECT Y FROM tbl_Baum WHERE GUID_Baum = ?", guid)), 2);
    }

    @Test
    public void drawsTreeGroupArea() throws Exception {
        edit("kataster/Stadtpark/data.sql", "INSERT INTO control_Felder VALUES ('Nummer', 'Baumnummer', 1,", // the count required, not the number
                "INSERT INTO control_Felder VALUES ('Baum_Anzahl', 'Anzahl', 1, NULL, 1, 0, NULL);\nINSERT INTO control_Felder VALUES ('Nummer', 'Baumnummer', 0,");
        MainActivity main = startMain();
        tap(main, 1288500, 6129650, true);
        View add = fragmentView(main, "add_graphic");
        add.findViewById(R.id.btn_decide_add_area).performClick();
        idle(0);
        add.findViewById(R.id.btn_add_area_start).performClick();
        // Counting the long-pressed point, one tap makes two corners, so save stays disabled; the
        // second tap makes three.
        tap(main, 1288530, 6129650, false);
        assertFalse(add.findViewById(R.id.btn_save_area).isEnabled());
        tap(main, 1288530, 6129670, false);
        assertTrue(add.findViewById(R.id.btn_save_area).isEnabled());
        add.findViewById(R.id.btn_save_area).performClick();
        idle(0);
        assertFalse(main.findViewById(R.id.button_next_feature).isEnabled()); // the required count is not entered yet
        String guid = value("SELECT GUID_Baum FROM tbl_Baum WHERE Baum_Kategorie = 'Baumgruppe' AND GUID_Baum NOT LIKE ?", TREE + "%");
        // The saved group has four geometry rows, one of them at the last tapped corner.
        assertEquals("4", value("SELECT count(*) FROM tbl_Geometrien WHERE GUID_Baum = ?", guid));
        assertEquals("1", value("SELECT count(*) FROM tbl_Geometrien WHERE GUID_Baum = ? AND abs(X - 1288530) < 2 AND abs(Y - 6129670) < 2", guid));
    }

    @Test
    public void movesCornerOfArea() throws Exception {
        MainActivity main = startMain();
        // A long press inside area tree 6 opens the edit-or-delete choice.
        tap(main, 1288655, 6129693, true);
        View edit = fragmentView(main, "editordelete");
        edit.findViewById(R.id.btn_area_edit).performClick();
        idle(0);
        // Saving stays disabled until a corner has been moved.
        assertFalse(edit.findViewById(R.id.btn_save_edited_polygon).isEnabled());
        drag(main, 1288660, 6129720, 1288670, 6129730);
        edit.findViewById(R.id.btn_save_edited_polygon).performClick();
        idle(0);
        assertEquals("1", value("SELECT count(*) FROM tbl_Geometrien WHERE GUID_Baum = ? AND abs(X - 1288670) < 2 AND abs(Y - 6129730) < 2", TREE + 6));
        // The dragged corner has left its old position.
        assertEquals("0", value("SELECT count(*) FROM tbl_Geometrien WHERE GUID_Baum = ? AND X = 1288660 AND Y = 6129720", TREE + 6));
    }

    @Test
    public void movesTree() throws Exception {
        edit("kataster/Stadtpark/create.sql", "GUID_Baum TEXT, GUID_Baum_Version TEXT, Baum_Kategorie TEXT, Plakette TEXT, Nummer INTEGER, X REAL,",
                "Nummer INTEGER, X REAL, GUID_Baum TEXT, GUID_Baum_Version TEXT, Baum_Kategorie TEXT, Plakette TEXT,"); // Nummer and X first
        MainActivity main = startMain();
        tap(main, 1288560, 6129700, true);
        // The OK button starts a move; the next plain tap places the tree there.
        fragmentView(main, "editordelete").findViewById(R.id.btn_okay).performClick();
        idle(0);
        tap(main, 1288545, 6129690, false);
        assertEquals(1288545, Double.parseDouble(value("SELECT X FROM tbl_Baum WHERE GUID_Baum = ?", TREE + 1)), 2);
        assertEquals(6129690, Double.parseDouble(value("SELECT Y FROM tbl_Baum WHERE GUID_Baum = ?", TREE + 1)), 2);
    }

    @Test
    public void fellsTreeWithDate() throws Exception {
        MainActivity main = startMain();
        tap(main, 1288580, 6129705, true);
        fragmentView(main, "editordelete").findViewById(R.id.btn_tree_cut).performClick();
        idle(0);
        // Answering no keeps tree 2, and a configuration change must not bring the dialog back.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        idle(0);
        main.onConfigurationChanged(main.getResources().getConfiguration()); // e.g. turning the device
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1", value("SELECT count(*) FROM tbl_Baum WHERE GUID_Baum = ?", TREE + 2));
        tap(main, 1288580, 6129705, true);
        fragmentView(main, "editordelete").findViewById(R.id.btn_tree_cut).performClick();
        idle(0);
        // Felling moves the row from tbl_Baum to cut_Baum and removes it from the overlay index,
        // leaving six of the seven trees.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cut_tree).performClick();
        idle(0);
        assertEquals("0", value("SELECT count(*) FROM tbl_Baum WHERE GUID_Baum = ?", TREE + 2));
        assertEquals("1", value("SELECT count(*) FROM cut_Baum WHERE GUID_Baum = ?", TREE + 2));
        assertEquals(6, main.graphicsOverlay.getBaumIndexItemList().size());
    }

    @Test
    public void editsNumberAndTag() throws Exception {
        MainActivity main = startMain();
        tap(main, 1288560, 6129700, false);
        // Tapping the number in the panel opens the number-and-tag editor.
        main.findViewById(R.id.pager).findViewById(R.id.nummer).performClick();
        View edit = fragmentView(main, "edit_nummer_fragment");
        ((TextView) edit.findViewById(R.id.nummer)).setText("2");
        edit.findViewById(R.id.button_speichern).performClick();
        idle(0);
        // A number that is already taken asks first; the negative button keeps the old number 1.
        assertEquals("Nummer bereits vergeben. Trotzdem speichern?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("1", value("SELECT Nummer FROM tbl_Baum WHERE GUID_Baum = ?", TREE + 1));
        ((TextView) edit.findViewById(R.id.nummer)).setText("42");
        ((TextView) edit.findViewById(R.id.plakette)).setText("P-042");
        edit.findViewById(R.id.button_speichern).performClick();
        idle(0);
        assertEquals("42|P-042", value("SELECT Nummer || '|' || Plakette FROM tbl_Baum WHERE GUID_Baum = ?", TREE + 1));
    }

    @Test
    public void newTreeLocksPanelUntilRequiredFieldsAndIsDeletedNotFelled() throws Exception {
        MainActivity main = startMain();
        tap(main, 1288520, 6129680, true);
        fragmentView(main, "add_graphic").findViewById(R.id.btn_decide_add_tree).performClick();
        idle(0);
        String guid = CSelectedBaum.getInstance().getGuid_Baum();
        assertFalse(main.findViewById(R.id.button_next_feature).isEnabled());
        // A new tree gets a row in control_MobileOutputControl, and its panel stays locked until
        // its required fields are filled.
        assertEquals("1", value("SELECT count(*) FROM control_MobileOutputControl WHERE GUID_Baum = ?", guid));
        tap(main, 1288520, 6129680, true);
        fragmentView(main, "editordelete").findViewById(R.id.btn_tree_cut).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For a new tree, the cut button reads "Löschen".
        assertEquals("Löschen", ((TextView) dialog.findViewById(R.id.btn_cut_tree)).getText().toString());
        dialog.findViewById(R.id.btn_cut_tree).performClick();
        idle(0);
        // The repeated ?1 binds the one GUID in all four counts, so a sum of 0 means the tree left
        // no trace anywhere.
        assertEquals("0", value("SELECT (SELECT count(*) FROM tbl_Baum WHERE GUID_Baum = ?1) + (SELECT count(*) FROM hist_Baum WHERE GUID_Baum = ?1)"
                + " + (SELECT count(*) FROM cut_Baum WHERE GUID_Baum = ?1) + (SELECT count(*) FROM control_MobileOutputControl WHERE GUID_Baum = ?1)", guid));
    }

    /** With the control's rating and comment required, a control saved with a rating but no comment locks the panel. */
    @Test
    public void controlWithoutRequiredCommentLocksPanel() throws Exception {
        edit("kataster/Stadtpark/data.sql", "INSERT INTO control_Felder VALUES ('Nummer'", "INSERT INTO control_Felder VALUES ('Kontrolle_Bewertung', 'Bewertung', 1, NULL, 1, 0, NULL);\n"
                + "INSERT INTO control_Felder VALUES ('Kontrolle_Kommentar', 'Kommentar', 1, NULL, 1, 0, NULL);\nINSERT INTO control_Felder VALUES ('Nummer'");
        MainActivity main = startMain();
        tap(main, 1288560, 6129700, false);
        main.findViewById(R.id.button_check).performClick();
        idle(0);
        // Saving the control form without touching it leaves the comment empty.
        fragmentView(main, "kontrolle_verkehrssicherheit").findViewById(R.id.button_speichern_verkehrssicher).performClick();
        idle(0);
        assertFalse(main.findViewById(R.id.button_next_feature).isEnabled());
    }

    @Test
    public void tapSelectsTreesBeforeMeasuresBeforeAreas() throws Exception {
        MainActivity main = startMain();
        // At this point tree 6 is chosen, a group whose second tab reads "Arten/Symptome".
        tap(main, 1288655, 6129693, false);
        assertEquals(TREE + 6, CSelectedBaum.getInstance().getGuid_Baum());
        assertEquals("Arten/Symptome", ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).getText().toString());
        // This point selects a measure, whose fragment is popped again before the next tap.
        tap(main, 1288630, 6129700, false);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("massnahmen_fragment") != null);
        main.getSupportFragmentManager().popBackStackImmediate();
        // Where trees and areas meet, the tree wins, and its second tab reads plain "Symptome".
        tap(main, 1288600, 6129712, false);
        assertEquals(TREE + 3, CSelectedBaum.getInstance().getGuid_Baum());
        assertEquals("Symptome", ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).getText().toString());
    }

    @Test
    public void undoBelowThreeCornersDisablesSave() throws Exception {
        MainActivity main = startMain();
        tap(main, 1288500, 6129650, true);
        View add = fragmentView(main, "add_graphic");
        add.findViewById(R.id.btn_decide_add_area).performClick();
        add.findViewById(R.id.btn_add_area_start).performClick();
        // Undo starts disabled because no corner has been tapped yet.
        assertFalse(add.findViewById(R.id.btn_undo).isEnabled());
        tap(main, 1288530, 6129650, false);
        tap(main, 1288530, 6129670, false);
        // Undo leaves two corners including the long-pressed point, which is below the three
        // needed, so save is disabled.
        add.findViewById(R.id.btn_undo).performClick();
        assertFalse(add.findViewById(R.id.btn_save_area).isEnabled());
        tap(main, 1288510, 6129675, false);
        assertTrue(add.findViewById(R.id.btn_save_area).isEnabled());
    }

    /** Changes a file of the gateway stand-in's store before the download. */
    private void edit(String file, String from, String to) throws Exception {
        // The replaced text goes to the same relative path in the gateway folder, so it must run
        // before startMain downloads the data.
        Files.writeString(temp.getRoot().toPath().resolve("gateway/" + file), read(file).replace(from, to));
    }

    /** Taps (or long-presses) the map at a Web Mercator point through its touch listener. */
    private static void tap(MainActivity main, double x, double y, boolean longPress) {
        // The map point is turned into a screen point and then sent as down and up with one down
        // time.
        android.graphics.Point p = main.mMapView.locationToScreen(new Point(x, y, SpatialReferences.getWebMercator()));
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, p);
        // Holding past the long-press timeout, with 100 ms to spare, makes the gesture a long
        // press.
        if (longPress) idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(main, down, MotionEvent.ACTION_UP, p);
        // Waiting past the double-tap timeout lets a single tap be confirmed, because it is only
        // final once no second tap can follow.
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** Drags from one Web Mercator point to another. */
    private static void drag(MainActivity main, double x0, double y0, double x1, double y1) {
        android.graphics.Point from = main.mMapView.locationToScreen(new Point(x0, y0, SpatialReferences.getWebMercator()));
        android.graphics.Point to = main.mMapView.locationToScreen(new Point(x1, y1, SpatialReferences.getWebMercator()));
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, from);
        // Idling after the down event lets the map handle the press before the move arrives.
        idle(0);
        touch(main, down, MotionEvent.ACTION_MOVE, to);
        touch(main, down, MotionEvent.ACTION_UP, to);
        idle(0);
    }

    private static void touch(MainActivity main, long down, int action, android.graphics.Point p) {
        // The events go straight to the listener rather than through view dispatch; every event of
        // one gesture shares the same down time.
        main.mMapView.getOnTouchListener().onTouch(main.mMapView, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
    }

    private static void idle(long millis) {
        // idleFor moves the looper's clock forward and runs what has become due; idle then runs
        // whatever those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View fragmentView(MainActivity main, String tag) {
        // requireView throws if the fragment has no view, so a missing fragment fails the test
        // right here.
        return DisplayJobsTest.fragment(main, tag).requireView();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
