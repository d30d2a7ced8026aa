/*
 * Robolectric tests that drive the app's main activity through the control tab: recording a
 * traffic-safety control, proposing the next control date, and creating, editing, discarding and
 * executing measures, including group measures and moving a measure's symbol on the map. Each test
 * starts a fresh activity in the shared main field, selects a tree or group by tapping map
 * coordinates, then clicks views inside fragments found by tag. Assertions read the SQLite
 * database, the upload queue and the register pages through static helpers imported from
 * RegisterJobsTest. After every click that opens or saves a screen the tests call idle(), so
 * posted UI work runs before the next lookup.
 */
package com.evnoren.arbokatapp;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.esri.arcgisruntime.geometry.Point;
import com.evnoren.arbokatapp.control.CArbokatCalcTimeInterval;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.CheckBoxListItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.evnoren.arbokatapp.RegisterJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The jobs of the control tab: traffic-safety control, measures, their symbols and their history. */
public class MeasureJobsTest extends AppHarness {
    /**
     * GUID of the tree tapped at 1288580, 6129705, whose existing measure the edit and discard
     * tests open and check.
     */
    static final String TREE2 = "3f1c0a10-5b2e-4c71-9a01-000000000002";

    /**
     * Every test gets its own activity, stored in the shared main field that the static helpers
     * below read.
     */
    @Before
    public void openMain() throws Exception {
        main = startMain();
    }

    @Test
    public void recordsTrafficSafetyControl() {
        tap(1288560, 6129700); // Reifephase, normal: 24 months
        main.findViewById(R.id.button_check).performClick();
        // Lets the pending fragment transaction run, so frag can find the control fragment.
        idle();
        check((RadioGroup) frag("kontrolle_verkehrssicherheit", R.id.radio_group_bewertung_kontrolle), "eingeschränkt verkehrssicher");
        ((EditText) frag("kontrolle_verkehrssicherheit", R.id.kontrolle_kommentar)).setText("Totholz beobachten");
        frag("kontrolle_verkehrssicherheit", R.id.button_speichern_verkehrssicher).performClick();
        idle();
        // Four columns joined with '|' are checked by one string compare; the expected next
        // control is the quarter 24 months from today, which matches the normal maturity-phase
        // interval.
        assertEquals("mueller|eingeschränkt verkehrssicher|Totholz beobachten|" + quarterIn(24),
                value("SELECT Kontrolle_Bearbeiter || '|' || Kontrolle_Bewertung || '|' || Kontrolle_Kommentar || '|' || NaechsteKontrolle_Text FROM tbl_Kontrollen WHERE GUID_Baum = ?", TREE1));
        assertEquals("2", value("SELECT COUNT(*) FROM execute_Kontrollen WHERE GUID_Baum = ?", TREE1));
        assertTrue(queued("Totholz beobachten"));
        // Register page 3 shows the saved rating and next control right after saving.
        assertEquals("eingeschränkt verkehrssicher", text(reg(3, R.id.verkehrssicherheit)));
        assertEquals(quarterIn(24), text(reg(3, R.id.n_kontrolle)));
    }

    /** The next control defaults to today plus the interval of the tree's physiology and safety expectation. */
    @Test
    public void nextControlFollowsIntervalOfPhysiologyAndSafety() {
        tap(1288580, 6129705); // Alterungsphase, erhöht: 6 months
        // Example: if today is 15 August, six months later is February, month index 1, so the
        // proposal is next year's Q1.
        assertEquals(quarterIn(6), proposedNextControl());
        main.onBackPressed();
        idle();
        // Changing the safety expectation to gering keeps the aging phase but lengthens the
        // interval, so the proposal moves from 6 to 24 months.
        reg(2, R.id.se_layout).performClick();
        pick("auswahl_list_view", R.id.list_view_auswahl, "gering"); // Alterungsphase, gering: 24 months
        assertEquals(quarterIn(24), proposedNextControl());

        // The interval calculator is a singleton; init picks the text format, seen below as 2 for
        // half-years, 3 for winters and 1 for quarters.
        CArbokatCalcTimeInterval interval = CArbokatCalcTimeInterval.getInstance();
        interval.init(2);
        // set places 10 February 2025 in its own period, the winter half spanning 2024 and 2025.
        interval.set(new GregorianCalendar(2025, Calendar.FEBRUARY, 10).getTime());
        assertEquals("2024/25 WH", interval.getKontrollIntervallText());
        // setNext from the same date gives the following period instead, the 2025 summer half.
        interval.setNext(new GregorianCalendar(2025, Calendar.FEBRUARY, 10).getTime());
        assertEquals("2025 SH", interval.getKontrollIntervallText());
        interval.init(3);
        interval.setNext(new GregorianCalendar(2024, Calendar.NOVEMBER, 10).getTime());
        assertEquals("2024/25 1-Winter", interval.getKontrollIntervallText());
        interval.init(1);
        // Mode 1 with setNext from November, in Q4, rolls into the next year's Q1.
        interval.setNext(new GregorianCalendar(2024, Calendar.NOVEMBER, 10).getTime());
        assertEquals("2025 Q1", interval.getKontrollIntervallText());
    }

    @Test
    public void createsMeasureOnlyWithUrgency() {
        tap(1288560, 6129700);
        reg(3, R.id.button_massnahme).performClick();
        idle();
        // Save stays disabled until a measure is picked.
        assertFalse(frag("massnahmen_fragment", R.id.button_speichern_massnahmen).isEnabled());
        frag("massnahmen_fragment", R.id.massnahme).performClick();
        pick("auswahl_list_view", R.id.list_view_auswahl, "Totholzentfernung");
        frag("massnahmen_fragment", R.id.button_speichern_massnahmen).performClick();
        idle();
        // Saving without urgency marks the urgency field with an error and writes no row.
        assertNotNull(((TextView) frag("massnahmen_fragment", R.id.dringlichkeit)).getError());
        assertEquals("0", value("SELECT COUNT(*) FROM tbl_Massnahmen WHERE GUID_Baum = ?", TREE1));
        frag("massnahmen_fragment", R.id.dringlichkeit).performClick();
        pick("auswahl_list_view", R.id.list_view_auswahl, "sofort");
        frag("massnahmen_fragment", R.id.button_speichern_massnahmen).performClick();
        idle();
        assertEquals("Totholzentfernung|Baum|sofort|mueller", value("SELECT Massnahme || '|' || Kategorie || '|' || Dringlichkeit || '|' || Aufnahme_Bearbeiter FROM tbl_Massnahmen WHERE GUID_Baum = ?", TREE1));
        // The tree's properties keep a count of its measures and their highest urgency.
        assertEquals("1|sofort", value("SELECT Massnahmen_Anzahl || '|' || Massnahmen_MaxDringlichkeit FROM tbl_Baum_Properties WHERE GUID_Baum = ?", TREE1));
        assertTrue(queued("Totholzentfernung"));
        // The warning button appears once the selected tree has a measure.
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_warning).getVisibility());
        assertEquals("Totholzentfernung", text(((ViewGroup) reg(3, R.id.massnahmen_layout)).getChildAt(0).findViewById(R.id.massnahme)));
    }

    /** Editing another day's measure keeps the old one as "Geändert"; discarding keeps it as "Verworfen". */
    @Test
    public void editsThenDiscardsMeasure() {
        tap(1288580, 6129705);
        openMeasure();
        ((EditText) frag("massnahmen_fragment", R.id.kommentar)).setText("Rindenschaden und Pilz prüfen");
        frag("massnahmen_fragment", R.id.button_speichern_massnahmen).performClick();
        idle();
        assertEquals("Rindenschaden und Pilz prüfen", value("SELECT Kommentar FROM tbl_Massnahmen WHERE GUID_Baum = ?", TREE2));
        // The old version is copied to execute_Massnahmen with status Geändert and its previous
        // comment, while tbl_Massnahmen holds the new one.
        assertEquals("Geändert|Rindenschaden am Stammfuß prüfen", value("SELECT Execute_Status || '|' || Kommentar FROM execute_Massnahmen WHERE GUID_Baum = ?", TREE2));
        assertEquals(1, history(R.id.layout_changed_massnahmen));

        openMeasure();
        frag("massnahmen_fragment", R.id.btn_massnahme_verwerfen).performClick();
        // Discarding asks for confirmation; clicking the dialog's positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", value("SELECT COUNT(*) FROM tbl_Massnahmen WHERE GUID_Baum = ?", TREE2));
        // recorded today by the same user: discarded without a trace
        assertEquals("0", value("SELECT COUNT(*) FROM execute_Massnahmen WHERE GUID_Baum = ? AND Execute_Status = 'Verworfen'", TREE2));
    }

    @Test
    public void discardsMeasure() {
        tap(1288580, 6129705);
        openMeasure();
        frag("massnahmen_fragment", R.id.btn_massnahme_verwerfen).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", value("SELECT COUNT(*) FROM tbl_Massnahmen WHERE GUID_Baum = ?", TREE2));
        assertEquals("Verworfen|mueller", value("SELECT Execute_Status || '|' || Execute_Bearbeiter FROM execute_Massnahmen WHERE GUID_Baum = ?", TREE2));
        // The quotes make the search match the status as a quoted value in the queued statement.
        assertTrue(queued("'Verworfen'"));
        assertEquals(1, history(R.id.layout_canceled_massnahmen));
        // With its only measure gone the tree no longer shows the warning button.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_warning).getVisibility());
    }

    @Test
    public void executesMeasureAndShowsItInHistory() {
        tap(1288600, 6129712);
        openMeasure();
        frag("massnahmen_fragment", R.id.btn_massnahme_erledigen).performClick();
        ((EditText) frag("massnahmen_fragment", R.id.kommentar)).setText("Totholz vollständig entfernt");
        frag("massnahmen_fragment", R.id.button_speichern_massnahmen).performClick();
        idle();
        assertEquals("0", value("SELECT COUNT(*) FROM tbl_Massnahmen WHERE GUID_Baum = ?", TREE3));
        // When executing, the comment field is stored as the measure's quality, and the measure
        // leaves tbl_Massnahmen.
        assertEquals("Durchgeführt|Totholz vollständig entfernt", value("SELECT Execute_Status || '|' || Qualitaet FROM execute_Massnahmen WHERE GUID_Baum = ?", TREE3));
        assertTrue(queued("Totholz vollständig entfernt"));
        assertEquals(1, history(R.id.layout_execute_massnahmen));
        ((ViewGroup) reg(4, R.id.layout_execute_massnahmen)).getChildAt(0).performClick();
        idle();
        assertEquals("Totholz vollständig entfernt", text(frag("massnahmen_erledigt_fragment", R.id.qualitaet)));
    }

    /** Advice ticked in the measure's checklist is added to the executed measure's quality, comma separated. */
    @Test
    public void executesMeasureWithTickedAdvice() {
        // Seeds two advice entries for the measure straight into the app database before the
        // screens read it; try-with-resources closes this extra connection first.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("Arbokat").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
            // ?1 is bound once and reused, so both rows belong to Totholzentfernung.
            db.execSQL("INSERT INTO code_Massnahmen_AFH VALUES (?1, ?2), (?1, ?3)", new Object[]{"Totholzentfernung", "Schnittstellen glätten", "Schnittgut abfahren"});
        }
        tap(1288600, 6129712);
        openMeasure();
        frag("massnahmen_fragment", R.id.btn_massnahme_erledigen).performClick();
        ((EditText) frag("massnahmen_fragment", R.id.kommentar)).setText("Totholz entfernt");
        // Opens the advice checklist for this measure directly, as the checklist screen would be
        // opened from the measure.
        main.prepareCheckFragment(FieldNames.massnahme_afh, "Totholzentfernung");
        idle();
        ListView list = (ListView) frag("check_list", R.id.list_view_symptome);
        // Ticks positions 0 and 2 and leaves 1 unticked, so the result shows that only ticked
        // items are added.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        frag("check_list", R.id.button_speichern).performClick();
        idle();
        frag("massnahmen_fragment", R.id.button_speichern_massnahmen).performClick();
        idle();
        // Names are read from the adapter rather than hard-coded, so the check holds whatever
        // order the list shows.
        String first = ((CheckBoxListItem) list.getAdapter().getItem(0)).getName(), third = ((CheckBoxListItem) list.getAdapter().getItem(2)).getName();
        // Result: the comment first, then each ticked name, all joined by ", ".
        assertEquals("Totholz entfernt, " + first + ", " + third, value("SELECT Qualitaet FROM execute_Massnahmen WHERE GUID_Baum = ?", TREE3));
    }

    /** A group's measure takes one of the group's species, from either list, and at most that species' count. */
    @Test
    public void picksSpeciesAndCountOfGroupMeasure() {
        tap(1288655, 6129715); // group 6: Fagus sylvatica 8, Betula pendula 4; its measure: Fagus sylvatica, 3
        openMeasure();
        frag("massnahmen_fragment", R.id.layout_baumart).performClick();
        // Picking a second species replaces the first; the count picker then holds that species'
        // count in the group, 8 for Fagus sylvatica.
        pick("search_baumart_tag", R.id.list_view_search, "Betula pendula");
        pick("search_baumart_tag", R.id.list_view_search, "Fagus sylvatica");
        assertEquals(8, picker("search_baumart_tag", R.id.numberpicker_anzahl).getValue());
        EditText search = (EditText) frag("search_baumart_tag", R.id.inputSearch);
        // Filtering the list first still lets the pick work, giving Betula pendula's count of 4.
        search.setText("Betula");
        pick("search_baumart_tag", R.id.list_view_search, "Betula pendula");
        assertEquals(4, picker("search_baumart_tag", R.id.numberpicker_anzahl).getValue());
        // Clearing the filter and switching to the German list, Rotbuche names the same species,
        // so after switching back the saved pair is Fagus sylvatica with its full count of 8.
        search.setText("");
        frag("search_baumart_tag", R.id.radio_art_d).performClick();
        pick("search_baumart_tag", R.id.list_view_search, "Rotbuche");
        frag("search_baumart_tag", R.id.radio_art_b).performClick();
        frag("search_baumart_tag", R.id.button_speichern).performClick();
        idle();
        assertEquals("Fagus sylvatica|8", text(frag("massnahmen_fragment", R.id.art_b)) + "|" + text(frag("massnahmen_fragment", R.id.anzahl)));

        frag("massnahmen_fragment", R.id.layout_baumart).performClick();
        idle();
        // Switching to the German list and leaving without saving still changes which list opens
        // next time.
        frag("search_baumart_tag", R.id.radio_art_d).performClick();
        main.onBackPressed();
        idle();
        frag("massnahmen_fragment", R.id.layout_baumart).performClick(); // opens on the German list
        pick("search_baumart_tag", R.id.list_view_search, "Hänge-Birke");
        frag("search_baumart_tag", R.id.button_speichern).performClick();
        idle();
        // Sets the shared static back to the botanical list so the next tests do not start on the
        // German one.
        CProperties.SELECTED_ART = FieldNames.art_b; // the choice of list outlives the screen
        assertEquals("Betula pendula|4", text(frag("massnahmen_fragment", R.id.art_b)) + "|" + text(frag("massnahmen_fragment", R.id.anzahl)));
    }

    /** A group's measure whose species the group no longer has takes another of the group's species. */
    @Test
    public void picksSpeciesOfGroupMeasureAfterItsSpeciesWasRemoved() {
        tap(1288655, 6129715);
        ((ViewGroup) reg(1, R.id.layout_arten)).getChildAt(0).performClick(); // Fagus sylvatica, the measure's species
        idle();
        // Deletes the measure's species from the group, so the measure must take the remaining
        // species.
        frag("search_baumart_tag", R.id.button_delete).performClick();
        idle();
        openMeasure();
        frag("massnahmen_fragment", R.id.layout_baumart).performClick();
        pick("search_baumart_tag", R.id.list_view_search, "Betula pendula");
        frag("search_baumart_tag", R.id.button_speichern).performClick();
        idle();
        // The remaining species takes the group's count for it, 4.
        assertEquals("Betula pendula|4", text(frag("massnahmen_fragment", R.id.art_b)) + "|" + text(frag("massnahmen_fragment", R.id.anzahl)));
    }

    @Test
    public void movesMeasureSymbolOnlyWithinItsArea() {
        // A long press on the measure's symbol and confirming the dialog starts moving it.
        longPress(1288630, 6129700);
        frag("editordelete", R.id.btn_okay).performClick();
        tap(1288560, 6129700); // tree 1, not the measure's group
        // A tap on a tree outside the group leaves the symbol's stored position unchanged.
        assertEquals("1288630.0|6129700.0", value("SELECT X || '|' || Y FROM tbl_Massnahmen WHERE GUID_Baum = ?", GROUP6));
        longPress(1288630, 6129700);
        frag("editordelete", R.id.btn_okay).performClick();
        tap(1288650, 6129712);
        // The expected position goes through map-to-screen and back, because the tap lands on a
        // whole pixel and the stored point is rounded to it.
        Point tapped = main.mMapView.screenToLocation(main.mMapView.locationToScreen(new Point(1288650, 6129712)));
        assertEquals(tapped.getX() + "|" + tapped.getY(), value("SELECT X || '|' || Y FROM tbl_Massnahmen WHERE GUID_Baum = ?", GROUP6));
        assertTrue(queued("Lichtraumprofilschnitt"));
    }

    /**
     * Returns the calendar quarter of today plus the given months, as "year Qn". Example: 15
     * August 2025 plus 24 months is August 2027, month index 7, 7 / 3 + 1 = 3, so "2027 Q3";
     * Calendar.add carries the year.
     */
    static String quarterIn(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        return c.get(Calendar.YEAR) + " Q" + (c.get(Calendar.MONTH) / 3 + 1);
    }

    /** Opens the control of the selected tree and reads the next control its picker proposes. */
    static String proposedNextControl() {
        main.findViewById(R.id.button_check).performClick();
        idle();
        NumberPicker picker = (NumberPicker) frag("kontrolle_verkehrssicherheit", R.id.numberpicker_nkontrolle_text);
        // The picker's value indexes its displayed texts, so this returns the text it proposes,
        // not a number.
        return picker.getDisplayedValues()[picker.getValue()];
    }

    /** Taps the selected tree's first measure in the control tab. */
    static void openMeasure() {
        ((ViewGroup) reg(3, R.id.massnahmen_layout)).getChildAt(0).performClick();
        idle();
    }

    /**
     * Counts the entries in one history list on register page 4, one child view per entry.
     */
    static int history(int layout) {
        return ((ViewGroup) reg(4, layout)).getChildCount();
    }

    /**
     * Sends a long press at a map point without a real gesture: the point is converted to screen
     * pixels and an ACTION_DOWN event with equal down and event times goes straight to the
     * activity's long-click handler.
     */
    static void longPress(double x, double y) {
        android.graphics.Point p = main.mMapView.locationToScreen(new Point(x, y));
        long now = SystemClock.uptimeMillis();
        main.handleMapLongClick(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0), p);
        idle();
    }
}
