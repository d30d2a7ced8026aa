/*
 * Holds shared application constants: date formats for display, CSV and MySQL-style timestamps,
 * string keys and tags, a few mutable static values set at runtime, and numeric limits for tree
 * measurements. Every member is static, so each value lives for the whole process and is shared by
 * all callers.
 */
package com.evnoren.arbokatapp.model;

import java.text.SimpleDateFormat;

public class CProperties {
    /**
     * Two-digit day and month, a four-digit year, then time on a 24-hour clock, because HH runs
     * from 00 to 23.
     */
    public static SimpleDateFormat DATETIMEFORMAT_DATE_TIME = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Holds the same fields as DATETIMEFORMAT_DATE_TIME, but a dash separates date and time and
     * dots replace the colons in the time.
     */
    public static SimpleDateFormat DATETIMEFORMAT_DATE_TIME_CSV = new SimpleDateFormat("dd.MM.yyyy - HH.mm.ss");
    /**
     * Orders the fields year-month-day, and the fixed-width fields make these strings sort in the
     * same order as the times they hold.
     */
    public static SimpleDateFormat DATETIMEFORMAT_DATE_TIME_MYSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * EEEE yields the full weekday name in the JVM's default locale, so the text depends on the
     * device language.
     */
    public static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE");


    public static final String APP_TAG = "Arbokat";
    public static final String HAS_PERMISSION = "hasPermission";
    public static final String DEMOVERSION_TAG = "demoversion";
    public static final String ARCGISPLATTFORM_TAG = "demoversion";
    public static final String AUSWAHL_BAUMDATEN_TAG = "auswahl_baumdaten_view";
    public static final String AUSWAHL_LIST_TAG = "auswahl_list_view";
    public static final String SYMPTOME_CHECK_LIST_TAG = "symptome_check_list";
    public static final String EDIT_OR_DELETE_TAG = "editordelete";
    public static final String ADD_GRAPHIC_TAG = "add_graphic";
    public static final String MAP_FRAGMENT_TAG = "map_fragment";
    public static final String EDIT_NUMMER_FRAGMENT_TAG = "edit_nummer_fragment";
    public static final String MASSNAHMEN_FRAGMENT_TAG = "massnahmen_fragment";
    public static final String MASSNAHMEN_ERLEDIGT_FRAGMENT_TAG = "massnahmen_erledigt_fragment";
    public static final String KONTROLLE_VERKEHRSSICHERHEIT_TAG = "kontrolle_verkehrssicherheit";
    public static final String DATENSCHUTZ_TAG = "datenschutz_tag";
    public static final String CHECK_LIST_TAG = "check_list";
    public static final String SONSTIGES_TAG = "sonstiges_tag";
    public static final String SEARCH_LIST_TAG = "search_list_view";
    public static final String INFORMATION_TAG = "information";
    public static final String VERSION_NUMBER = "version_number";
    public static final String SEARCH_BAUMART_TAG = "search_baumart_tag";
    public static final String STATISTICS_TAG = "statistics";
    public static final String SETTINGS = "UserSettings";
    public static final String PASSWORT = "kennwort";
    public static final String DATENSCHUTZ_NAME = "datenschutz_name";
    public static final String DATENSCHUTZ_KUNDENNR = "datenschutz_kundennr";
    public static final String DATENSCHUTZ_DATE = "datenschutz_datum";
    public static final String DATENSCHUTZ_SERVER_UPDATED = "datenschutz_server_updated";
    public static final String TAG_KATASTERNAME = "katastername";
    public static final String TAG_BEARBEITER_NAME = "name";
    public static final String TAG_CLOUDID = "cloud_id";
    public static final String TAG_KUNDENNR = "kunden_nr";
    public static final String TAG_KVITEM = "kv_item";
    /**
     * These fields are not final, unlike the keys around them. CLOUDID, KUNDENNR and USERPASSWORD
     * are null until something assigns them, and ISCHECKBOXCHECKED starts as false.
     */
    public static String CLOUDID;
    public static String KUNDENNR;
    public static String USERPASSWORD;
    public static boolean ISCHECKBOXCHECKED;
    public static final String CHECKBOX_SPEICHERN = "checkbox_selected";
    public static final String MAP_SCALE = "map_scale";
    public static final String DISPLAY_BAUMNR_LABELS = "d_baumnr_labels";
    public static final String DISPLAY_KRONENDM = "d_kronendm";
    public static final String DISPLAY_KVS = "d_kvs";
    public static final String DISPLAY_NKONTROLLE = "d_n_kontrolle";
    public static final String DISPLAY_MASSNAHMEN = "d_massnahmen";
    public static final String SELECTED_MAPS = "selected_maps";
    /**
     * This field is mutable and starts at FieldNames.art_b, and any caller can reassign it for
     * everyone.
     */
    public static FieldNames SELECTED_ART = FieldNames.art_b;
    public static final double BAUMNR_LABEL_MIN_SCALE = 5000.0; // Bis 1:5000
    public static final int UPLOAD_PACKET_SIZE = 10;
    public static final String SELECT_KONTROLLGEBIET_DIALOG_TAG = "kontrollgebiet_dialog";
    public static final String CHOSEN_MAP_PATH = "choosenBasemapPath";
    public static final String CHOSEN_FOTO_PATH = "choosenFotoPath";
    public static final String MAP_EXTENT_X0 = "x0";
    public static final String MAP_EXTENT_Y0 = "y0";
    public static final String MAP_EXTENT_X2 = "x2";
    public static final String MAP_EXTENT_Y2 = "y2";

    /**
     * These limits are plain ints. Values beyond them have to be checked by whoever reads them,
     * because nothing here enforces them.
     */
    public static final int MAX_DURCHMESSER = 1500;
    /**
     * 4712 is π × 1500 = 4712.39 rounded down, so the circumference limit matches a circle with
     * the maximum diameter.
     */
    public static final int MAX_UMFANG = 4712;
    public static final int MAX_HOEHE = 150;
    public static final int MAX_KRONENDURCHMESSER = 50;
    public static final int DEMOVERSION_BAEUME_COUNT = 20;
}
