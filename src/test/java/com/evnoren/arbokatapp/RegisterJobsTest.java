/*
 * Drives the main screen under Robolectric through the user's own gestures. A map tap selects a
 * tree or group, and a tab plus a row or card of the bottom panel opens an editing fragment. A
 * list pick, typed text, a radio click or a lost focus then saves. After each gesture idle() runs
 * the main looper and steps the panel's slide, so fragments and saves exist before anything is
 * read. Most tests check three effects: the row in the local database, a pending change record for
 * the upload, and the text the panel shows. Every helper reads the static field main, so helpers
 * work only after openMain has set it.
 */
package com.evnoren.arbokatapp;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.esri.arcgisruntime.geometry.Point;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.adapter.FragmentAdapter;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the bottom panel's general, symptom and assessment tabs, and the required-field lock. */
public class RegisterJobsTest extends AppHarness {
    /**
     * Row GUIDs of the fixture data. The tests treat TREE1 and TREE3 as single trees and GROUP6 as
     * a group with a tree count.
     */
    static final String TREE1 = "3f1c0a10-5b2e-4c71-9a01-000000000001", TREE3 = "3f1c0a10-5b2e-4c71-9a01-000000000003",
            GROUP6 = "3f1c0a10-5b2e-4c71-9a01-000000000006";
    /** The main screen of the running test; MeasureJobsTest shares these helpers. */
    static MainActivity main;

    @Before
    public void openMain() throws Exception {
        // Replaced before every test, so no helper acts on a screen left over from an earlier
        // test.
        main = startMain();
    }

    @Test
    public void setsSpeciesOfSingleTree() {
        tap(1288655, 6129715); // a group: its species are not picked here
        reg(0, R.id.layout_baumart).performClick();
        idle();
        // With a group selected, the species row opens no search screen, so looking up its tag
        // yields null.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("search_baumart_tag"));
        // This position selects tree 3, whose species is then set through the search list.
        tap(1288600, 6129712);
        reg(0, R.id.layout_baumart).performClick();
        pick("search_baumart_tag", R.id.list_view_search, "Tilia cordata", "Winter-Linde");
        // Both name columns are joined with '|' into one string, so a single comparison checks the
        // botanical and the German name together.
        assertEquals("Tilia cordata|Winter-Linde", tree(TREE3, "Art_botanisch || '|' || Art_deutsch"));
        assertTrue(queued("Tilia cordata"));
        assertEquals("Tilia cordata", text(main.findViewById(R.id.baumart)));
    }

    @Test
    public void entersMeasurements() {
        tap(1288560, 6129700);
        reg(0, R.id.layout_baumdaten).performClick();
        idle();
        // Only the text field inside each picker is typed into; the circumference picker is never
        // touched.
        type(picker("auswahl_baumdaten_view", R.id.numberpicker_hoehe), "25");
        type(picker("auswahl_baumdaten_view", R.id.numberpicker_durchmesser), "100");
        // The circumference picker reads 314 without being typed into. This matches π × 100 ≈
        // 314.16 with the fraction dropped.
        assertEquals(314, picker("auswahl_baumdaten_view", R.id.numberpicker_umfang).getValue());
        frag("auswahl_baumdaten_view", R.id.button_speichern).performClick();
        idle();
        // The crown diameter is not edited here; it must still read 10 after the save, beside the
        // three values entered.
        assertEquals("25|100|314|10", tree(TREE1, "Hoehe || '|' || Durchmesser || '|' || Umfang || '|' || Kronendurchmesser"));
        assertTrue(queued("314"));
        assertEquals("100", text(reg(0, R.id.durchmesser)));
    }

    @Test
    public void fillsExtraFieldOnlyWhenChanged() {
        tap(1288560, 6129700);
        EditText alg01 = (EditText) reg(0, R.id.alg01);
        // The queue's row count before editing, kept as text so it compares directly with the
        // later count.
        String queue = count("control_MobileOutput");
        // Leaving the field with "Parkweg" must add no change record, which the equal counts
        // prove; only the second, different text is saved and queued.
        leave(alg01, "Parkweg");
        assertEquals(queue, count("control_MobileOutput"));
        leave(alg01, "Wiese am Teich");
        assertEquals("Wiese am Teich", tree(TREE1, "Alg01"));
        assertTrue(queued("Wiese am Teich"));
    }

    @Test
    public void recordsCrownSymptomsRatingAndForm() {
        tap(1288560, 6129700);
        reg(1, R.id.card_krone).performClick();
        idle();
        View save = frag("symptome_check_list", R.id.button_speichern);
        // Save starts disabled and only becomes usable after a change on this screen.
        assertFalse(save.isEnabled());
        ViewGroup rows = (ViewGroup) frag("symptome_check_list", R.id.layout_symptome);
        // Rows are found by their label text rather than their position, and every row labelled
        // Astbruch is clicked.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i).findViewById(R.id.text_symptome)).equals("Astbruch"))
                rows.getChildAt(i).performClick();
        check((RadioGroup) frag("symptome_check_list", R.id.radio_group_bewertung), "leicht");
        check((RadioGroup) frag("symptome_check_list", R.id.radio_group_kronenform), "Schirmkrone");
        // the screen's view state saved and restored, as when it is built again
        View screen = main.getSupportFragmentManager().findFragmentByTag("symptome_check_list").requireView();
        // Saving and then restoring the view hierarchy imitates a rebuilt screen. The later
        // asserts show the chosen symptom, rating and form survive it and are still saved.
        SparseArray<Parcelable> state = new SparseArray<>();
        screen.saveHierarchyState(state);
        screen.restoreHierarchyState(state);
        save.performClick();
        idle();
        // group_concat joins all crown-symptom rows of the tree with commas, so a bare "Astbruch"
        // also proves no other symptom row exists for TREE1.
        assertEquals("Astbruch", value("SELECT group_concat(Symptom_Krone) FROM tbl_Symptome_Krone WHERE GUID_Baum = ?", TREE1));
        assertEquals("leicht|Schirmkrone", tree(TREE1, "Bewertung_Krone || '|' || Kronenform"));
        assertTrue(queued("Astbruch"));
        assertEquals("Astbruch", text(reg(1, R.id.symptome_krone)));
    }

    @Test
    public void managesSpeciesCountAndAreaOfGroup() {
        tap(1288655, 6129715);
        reg(1, R.id.button_add_art).performClick();
        // Fagus sylvatica is already one of the group's species. The save is refused with an
        // alert, and the tree count stays 12.
        pick("search_baumart_tag", R.id.list_view_search, "Fagus sylvatica", "Rotbuche");
        frag("search_baumart_tag", R.id.button_speichern).performClick();
        idle();
        assertEquals("Art bereits vorhanden.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("12", tree(GROUP6, "Baum_Anzahl"));
        // Leaves the search screen before the add button is used again.
        main.onBackPressed();
        idle();
        reg(1, R.id.button_add_art).performClick();
        pick("search_baumart_tag", R.id.list_view_search, "Quercus robur", "Stiel-Eiche");
        ((NumberPicker) frag("search_baumart_tag", R.id.numberpicker_anzahl)).setValue(5);
        frag("search_baumart_tag", R.id.button_speichern).performClick();
        idle();
        assertEquals("5", value("SELECT Anzahl_Gruppe FROM tbl_Arten WHERE GUID_Baum = ? AND Art_botanisch_Gruppe = 'Quercus robur'", GROUP6));
        // 12 trees before plus 5 oaks gives 17. The same sum appears in the panel's count field.
        assertEquals("17", tree(GROUP6, "Baum_Anzahl"));
        assertEquals("17", text(reg(1, R.id.count_trees)));
        // The area is saved when the field loses focus, like the other free-text fields.
        leave((EditText) reg(1, R.id.area), "1300");
        assertEquals("1300", tree(GROUP6, "Flaeche"));
        assertTrue(queued("Quercus robur"));
    }

    @Test
    public void assessesVitalitySafetyAndPlantingYear() {
        tap(1288560, 6129700);
        reg(2, R.id.vitalitaet_layout).performClick();
        // The vitality row opens a single-choice list; picking a row saves it, with no separate
        // save button.
        pick("auswahl_list_view", R.id.list_view_auswahl, "3 - stark geschädigt");
        reg(2, R.id.se_layout).performClick();
        pick("auswahl_list_view", R.id.list_view_auswahl, "erhöht");
        leave((EditText) reg(2, R.id.pflanzjahr), "1980");
        assertEquals("3 - stark geschädigt|erhöht|1980", tree(TREE1, "Vitalitaet || '|' || Sicherheitserwartung || '|' || Jahr_Pflanzung"));
        // queued matches with LIKE on a substring, so "stark geschädigt" also finds a statement
        // that holds "3 - stark geschädigt".
        assertTrue(queued("stark geschädigt"));
        assertEquals("3 - stark geschädigt", text(reg(2, R.id.vitalitaet)));
    }

    @Test
    public void writesRemarksWithSymptomDescription() {
        tap(1288600, 6129712); // tree 3 has the crown symptom Totholz
        reg(2, R.id.sonstiges).performClick();
        idle();
        View save = frag("sonstiges_tag", R.id.button_speichern);
        // Save stays disabled until a description has been added.
        assertFalse(save.isEnabled());
        ((ViewGroup) frag("sonstiges_tag", R.id.layout_symptome_beschreibung)).getChildAt(0).performClick();
        frag("sonstiges_tag", R.id.btn_add_symptom_beschreibung).performClick();
        save.performClick();
        idle();
        assertEquals("Abgestorbene Äste in der Krone", tree(TREE3, "Sonstiges"));
        assertTrue(queued("Abgestorbene Äste in der Krone"));
        assertEquals("Abgestorbene Äste in der Krone", text(reg(2, R.id.sonstiges)));
    }

    /** A required field left empty locks the panel and the next/previous buttons until it is filled. */
    @Test
    public void emptyRequiredFieldLocksPanel() {
        tap(1288560, 6129700);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        reg(0, R.id.layout_baumart).performClick();
        // Picking the row whose item text is empty clears the required species.
        pick("search_baumart_tag", R.id.list_view_search, "");
        // ifnull turns NULL into '', so the assert holds whether clearing stores NULL or an empty
        // string.
        assertEquals("", tree(TREE1, "ifnull(Art_deutsch, '')"));
        // While a required field is empty, the panel cannot be dragged and the next button is off;
        // choosing a species below enables both again.
        assertFalse(panel.isTouchEnabled());
        assertFalse(main.findViewById(R.id.button_next_feature).isEnabled());
        reg(0, R.id.layout_baumart).performClick();
        pick("search_baumart_tag", R.id.list_view_search, "Quercus robur", "Stiel-Eiche");
        assertTrue(panel.isTouchEnabled());
        assertTrue(main.findViewById(R.id.button_next_feature).isEnabled());
    }

    /**
     * Opened again, the map selects the changed tree whose required species is empty: with a
     * required field of areas alone ahead of it, and with no required field of areas at all.
     */
    @Test
    public void reopenedMapSelectsChangedTreeWithEmptyRequiredField() {
        tap(1288560, 6129700);
        reg(0, R.id.layout_baumart).performClick();
        pick("search_baumart_tag", R.id.list_view_search, "");
        // The app's database file, opened directly so its field definitions can be changed between
        // two launches.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("Arbokat").getPath();
        // The two passes build on each other. The first renames the Nummer entry to
        // Bewertung_Gruppe, leaving both entries named after that field. The second makes both of
        // them not required. Each change string also serves as the assertion message, naming the
        // failing pass.
        for (String change : new String[]{"DBFeldname = 'Bewertung_Gruppe'", "Required = 0"}) {
            // Closed by try-with-resources before the activity is built, so the new screen reads
            // the changed definitions.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
                db.execSQL("UPDATE control_Felder SET " + change + " WHERE DBFeldname IN ('Nummer', 'Bewertung_Gruppe')");
            }
            // A new MainActivity built from the old intent stands in for reopening the map. main
            // is replaced so the helpers act on it.
            main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
            // Waits until the toggle button is visible, which this test takes as the sign that the
            // map has loaded.
            waitFor("the loaded map", () -> main.findViewById(R.id.toggleButton).getVisibility() == View.VISIBLE);
            idle();
            // Both passes expect the panel opened on tree 1, the tree changed above whose species
            // is empty.
            assertEquals(change, SlidingUpPanelLayout.PanelState.EXPANDED, ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
            assertEquals(TREE1, CSelectedBaum.getInstance().getGuid_Baum());
        }
    }

    // ---- helpers: the user's gestures on the real views, and reading the local database

    /** Taps the map at a Web Mercator position, as the user selects a tree or area. */
    static void tap(double x, double y) {
        // Converts the map position to a screen point and hands it to the same handler a real tap
        // reaches.
        main.handleSingleMapClick(main.mMapView.locationToScreen(new Point(x, y)));
        idle();
    }

    /** A view of the bottom panel's register, after choosing its tab. */
    static View reg(int page, int id) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(page).select();
        // Selecting the tab and idling lets the pager create that page's fragment before its view
        // is read. Otherwise getView() could still be null.
        idle();
        ViewPager pager = main.findViewById(R.id.pager);
        return ((FragmentAdapter) pager.getAdapter()).getFragment(page).getView().findViewById(id);
    }

    static View frag(String tag, int id) {
        // Throws NullPointerException when no fragment with that tag is attached, which fails the
        // test at the gesture that expected the screen.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    static NumberPicker picker(String tag, int id) {
        return (NumberPicker) frag(tag, id);
    }

    /** Types a number into a picker's text field. */
    static void type(NumberPicker picker, String number) {
        ((EditText) picker.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"))).setText(number);
    }

    /** Types into a field and leaves it, which saves free text. */
    static void leave(EditText field, String text) {
        // Gaining focus is asserted first because the save runs on losing focus. Without focus,
        // clearFocus would not count as leaving the field.
        field.requestFocus();
        assertTrue(field.hasFocus());
        field.setText(text);
        field.clearFocus();
        idle();
    }

    static void check(RadioGroup group, String label) {
        // Clicks every button whose label matches. An unknown label clicks nothing and raises no
        // error.
        for (int i = 0; i < group.getChildCount(); i++)
            if (text(group.getChildAt(i)).equals(label))
                ((RadioButton) group.getChildAt(i)).performClick();
    }

    /** Taps the row of the shown fragment's list whose text is one of the given texts. */
    static void pick(String tag, int list, String... texts) {
        // Idles first so the fragment opened by the previous click exists before its list is read.
        idle();
        ListView lv = (ListView) frag(tag, list);
        // Items are compared through String.valueOf, so any item type can be matched by its text.
        // Only the first matching row is clicked, with a row view built by the adapter. No match
        // throws with the first text. An empty texts array ends in ArrayIndexOutOfBoundsException
        // instead.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            for (String t : texts)
                if (String.valueOf(lv.getAdapter().getItem(i)).equals(t)) {
                    lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                    idle();
                    return;
                }
        throw new AssertionError("no row " + texts[0]);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Runs the main looper for a while. Robolectric draws no frames, so the panel's slide (which a
     * device advances while drawing) is stepped here as the frames would.
     */
    static void idle() {
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the looper in 20 ms steps: always at least 3 steps, then more while the panel
        // is still DRAGGING, but at most 50 steps (1 s). For example, a slide that settles within
        // 200 ms ends after about 10 steps.
        for (int i = 0; i < 50 && (i < 3 || panel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel.computeScroll();
        }
    }

    static String tree(String guid, String columns) {
        // columns is pasted into the SQL text, so it may be an expression such as "A || '|' || B";
        // only the GUID is bound as an argument.
        return value("SELECT " + columns + " FROM tbl_Baum WHERE GUID_Baum = ?", guid);
    }

    static String count(String table) {
        // The table name is pasted into the SQL text and must be a real table.
        return value("SELECT COUNT(*) FROM " + table);
    }

    /** Whether a change record waiting for the upload (AU1) carries the text. */
    static boolean queued(String text) {
        // Counts change records whose control row still has Upload = 0 and whose statement
        // contains the text. The % wildcards make it a substring match, and any count other than
        // "0" means queued.
        return !"0".equals(value("SELECT COUNT(*) FROM control_MobileOutput m JOIN control_MobileOutputControl c ON c.GUID_Output = m.GUID_Output WHERE c.Upload = 0 AND m.Statement LIKE ?", "%" + text + "%"));
    }
}
