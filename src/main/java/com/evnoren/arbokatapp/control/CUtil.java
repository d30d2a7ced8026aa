/*
 * Static helpers used across the app: reading app version and storage state, turning touch events
 * and coordinates into ArcGIS map points, converting dates between Date and the two formats in
 * CProperties, and coercing loosely typed attribute values with -1 or an empty string as the "no
 * value" marker. It also builds SQL literals and ID lists and picks line colors for trees, either
 * from a value's position in a list or from its control-interval text. Many helpers read the
 * shared app context through CContext, so that context must be set before they are used. The class
 * has no fields; the color helpers fetch resource colors through RP on each call.
 */
package com.evnoren.arbokatapp.control;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.ControlKatastereinstellungen;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class CUtil {
    /**
     * True only when external storage is mounted for reading and writing; a read-only mount
     * reports a different state and yields false.
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Looks up this package's versionCode through the package manager; any failure is logged and
     * reported as 0, so 0 means unknown.
     */
    public static int getVersionCode() {
        try {
            return CContext.getContext().getPackageManager().getPackageInfo(CContext.getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            ExceptionController.logException(e);
            return 0;
        }
    }

    /**
     * Same lookup as getVersionCode, but for the version name; on failure the placeholder 0.0.0 is
     * returned after logging.
     */
    public static String getVersionName() {
        try {
            return CContext.getContext().getPackageManager().getPackageInfo(CContext.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            ExceptionController.logException(e);
            return "0.0.0";
        }
    }

    public static String getWhatsNewText() {
        return RP.string(R.string.whats_new);
    }

    //
// Punkt Objekt aus den Koordinaten des Cursors erzeugen
//
    public static Point getPointFromCursor(Double Hochwert, Double Rechtswert) {
        // The first argument becomes the x coordinate and the second the y coordinate; both are
        // taken as Web Mercator values, and no projection is applied.
        return new Point(Hochwert, Rechtswert, SpatialReferences.getWebMercator());
    }


    //
// Punkt Objekt aus den Koordinaten mittels 'MotionEvent' erzeugen
//
    public static Point mapPointFrom(MotionEvent mappoint) {
        // Rounds the touch position to whole screen pixels, e.g. (120.6, 45.2) becomes (121, 45),
        // because the screen point type holds only integers.
        android.graphics.Point ScreenPoint = new android.graphics.Point(Math.round(mappoint.getX()), Math.round(mappoint.getY()));

        // The cast requires the context held by CContext to be the MainActivity that owns the map
        // view; any other context throws ClassCastException.
        MainActivity activity = (MainActivity) CContext.getContext();


        // The map view converts the screen pixel into a location in the map's spatial reference,
        // so the result depends on the map's current extent and zoom.
        return activity.mMapView.screenToLocation(ScreenPoint);
    }

    /**
     * Hilfsfunktion die ein Datum im Format DATETIMEFORMAT_DATE_TIME als String liefert
     */
    public static String getDateString(Date LastDate) {
        // Produces exactly the text that getDateFromString parses back, so the two round-trip.
        return CProperties.DATETIMEFORMAT_DATE_TIME.format(LastDate);
    }

    /**
     * Hilfsfunktion die einen String (Format DATETIMEFORMAT_DATE_TIME) in ein Date umwandelt
     */
    public static Date getDateFromString(String myDateString) {
        try {
            return CProperties.DATETIMEFORMAT_DATE_TIME.parse(myDateString);
        } catch (ParseException e) {
            ExceptionController.logException(e);
            // On a parse failure the current time is returned instead of throwing, so callers
            // cannot tell bad input from a value of now.
            return Calendar.getInstance().getTime();
        }
    }

    /**
     * Hilfsfunktion die einen String im MySQL-Format (wie vom Server geliefert) in ein Date umwandelt
     */
    public static Date getDateFromStringMYSQL(String myDateString) {
        Date parsedDate;
        try {
            parsedDate = CProperties.DATETIMEFORMAT_DATE_TIME_MYSQL.parse(myDateString);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.d("Arbokat", "CUtil: getDateFromString(): " + e.getMessage());
            // As in getDateFromString, unparsable server text silently becomes the current time;
            // the error only goes to Logcat under the Arbokat tag.
            return Calendar.getInstance().getTime();
        }
        return parsedDate;
    }

    /**
     * Hilfsfunktion um ein Datum in das MySQL-Format umzuwandeln zum Pflegen auf dem Server
     */
    public static String getDateStringForMYSQL(Date myDate) {
        // Inverse of getDateFromStringMYSQL, for values sent back to the server.
        return CProperties.DATETIMEFORMAT_DATE_TIME_MYSQL.format(myDate);
    }

    public static String getCurrentDateTime() {
        return getDateString(Calendar.getInstance().getTime());
    }

    public static String getStringRepresentationOfInt(int value) {
        // -1 is the "no value" marker and becomes an empty string; makeObjectToInt maps an empty
        // string back to -1, so the two round-trip.
        return (value != -1 ? String.valueOf(value) : "");
    }

    public static String makeObjectToString(Object value) {
        return (value != null ? value.toString() : "");
    }

    public static int makeObjectToInt(Object value) {
        // Null or an empty string gives -1; any other text must be a plain integer or
        // Integer.parseInt throws NumberFormatException, e.g. "12" gives 12 but "12.0" throws.
        return (value != null && value.toString().length() > 0 ? Integer.parseInt(value.toString()) : -1);
    }

    public static long makeObjectToLong(Object value) {
        return (value != null && value.toString().length() > 0 ? Long.parseLong(value.toString()) : -1);
    }


    public static double makeObjectToDouble(Object value) {
        // Accepts a comma as decimal separator by swapping it for a dot, e.g. "3,5" gives 3.5;
        // null gives -1, but an empty string reaches parseDouble and throws NumberFormatException.
        return (value != null ? Double.parseDouble(value.toString().replace(",", ".")) : -1);
    }

    public static int getIntFromAttribute(Object ValObj) {
        // Unlike makeObjectToInt, null yields 0 rather than -1, and an empty string throws.
        return (ValObj != null ? Integer.parseInt(ValObj.toString()) : 0);
    }

    public static int calculateUmfang(int iStammdurchmesser) {
        // Circumference from trunk diameter with pi taken as 3.1415 and rounded to whole units: 20
        // gives 62.83, rounded to 63; the -1 marker gives 0.
        return iStammdurchmesser != -1 ? (Math.round(3.1415f * iStammdurchmesser)) : 0;

    }

    public static int calculateDurchmesser(int iStammUmfang) {
        // Inverse of calculateUmfang: 63 / 3.1415 is about 20.05, rounded to 20; -1 gives 0.
        return iStammUmfang != -1 ? (Math.round(iStammUmfang / 3.1415f)) : 0;
    }

    /**
     * Turns a value into the text of a SQL literal: strings are quoted, numbers are written bare,
     * and null, an empty string and the numeric markers 0 and -1 all yield Java null.
     */
    static String getStringForDB(Object Value) {
        if (Value == null) {
            return null;
        } else if (Value instanceof String) {
            String ValueString = Value.toString();


            if (ValueString.isEmpty()) {
                return null;
            }

            //String bekommt Apostrophen und wird in das SQL Statement mit eingeschlossen
            if (ValueString.contains("'")) {
                // Doubling is the SQL escape for an apostrophe inside a quoted literal: it's
                // becomes 'it''s' after the next step.
                ValueString = ValueString.replaceAll("'", "''");
            }

            ValueString = "'" + ValueString + "'";
            return ValueString;
        } else if (Value instanceof Integer) {
            //Integer bekommt keine Apostrophen
            int int_Value = (int) Value;

            // 0 counts as no value here as well as -1, so an integer 0 never comes out as a
            // literal.
            if (int_Value == -1 || int_Value == 0) {
                return null;
            }

            return String.valueOf(int_Value);
        } else if (Value instanceof Long) {
            //Long bekommt keine Apostrophen
            long long_Value = (long) Value;

            if (long_Value == -1 || long_Value == 0) {
                return null;
            }

            return String.valueOf(long_Value);
        } else if (Value instanceof Double) {
            //Double bekommt keine Apostrophen
            double dbl_Value = (double) Value;

            if (dbl_Value == -1 || dbl_Value == 0) {
                return null;
            }

            // Java always writes a dot as separator; values of 10^7 or more come out in E notation
            // such as 1.0E7.
            return String.valueOf(dbl_Value);
        }

        //Alles andere bekommt keine Apostrophen
        return String.valueOf(Value);
    }

//Hilfsfunktion für die Ausgabe von Double (Nachkommastellen: 2)
    static double roundTwoDecimals(double value) {
        // Scales by 100, rounds to the nearest whole number and scales back: 3.14159 becomes
        // 314.159, then 314, then 3.14.
        return Math.round(value * 100.0) / 100.0;
    }

    public static String formatNumberWithTwoDecimals(double value) {
        // The -1 marker prints as 0.
        if (value == -1) value = 0;

        // Separators and grouping follow the device locale, so 1234.567 prints as 1.234,57 under a
        // German locale and 1,234.57 under an English one; trailing zeros are dropped, so 2.5
        // stays 2.5.
        final NumberFormat mCurrencyFormat = DecimalFormat.getNumberInstance(Locale.getDefault());
        mCurrencyFormat.setMaximumFractionDigits(2);
        return mCurrencyFormat.format(value);
    }

    // Hilfsfunktion für die Vergleich von Datumszeiten
    private static int[] getDateInParts(Date customDate) {
        // Takes year, zero-based month and day of month in the default time zone and drops the
        // time of day, so two moments on the same calendar day compare equal.
        int[] retval = new int[3];
        Calendar cal = Calendar.getInstance();
        cal.setTime(customDate);
        retval[0] = cal.get(Calendar.YEAR);
        retval[1] = cal.get(Calendar.MONTH);
        retval[2] = cal.get(Calendar.DAY_OF_MONTH);
        return retval;
    }

    private static boolean compareDateParts(int[] Date1, int[] Date2) {
        // Both arrays must come from getDateInParts; the result is true only when all three parts
        // match.
        return Date1[0] == Date2[0] && Date1[1] == Date2[1] && Date1[2] == Date2[2];
    }

    // Hilfsfunktion für die Katasternamen ENcoding (wegen USB-Export und Auswahl des externen Speichers!!!)
    public static String encodeKatasternamen(String Katastername) {
        // Replaces quote, slash, star, colon, question mark, backslash and pipe with
        // underscore-and-hash tokens so the name can serve as a file or folder name;
        // decodeKatasternamen undoes this with the same tokens, e.g. a/b becomes a_##_b.
        Katastername = Katastername.replaceAll("\"", "__##__");  //Anführungszeichen unten
        Katastername = Katastername.replaceAll("/", "_##_"); // normaler Slash
        Katastername = Katastername.replaceAll("\\*", "__#__"); // Stern !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        Katastername = Katastername.replaceAll(":", "_#6#_");  //Doppelpunkt
        Katastername = Katastername.replaceAll("\\?", "_#5#_"); // Fragezeichen !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        Katastername = Katastername.replaceAll("\\\\", "_###_"); // Backslash !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        Katastername = Katastername.replaceAll("\\|", "_####_"); // ??? Pipe Zeichen !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        return Katastername;
    }

    // Hilfsfunktion für die Katasternamen Decoding (wegen USB-Export und Auswahl des externen Speichers!!!)
    public static String decodeKatasternamen(String Katastername) {
        // The quote token is replaced before the slash token because it contains it; since
        // replaceAll treats the replacement specially, the star, question mark, backslash and pipe
        // replacements are escaped.
        Katastername = Katastername.replaceAll("__##__", "\"");  //Anführungszeichen unten
        Katastername = Katastername.replaceAll("_##_", "/"); // normaler Slash
        Katastername = Katastername.replaceAll("__#__", "\\*"); // Stern !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        Katastername = Katastername.replaceAll("_#6#_", ":");  //Doppelpunkt
        Katastername = Katastername.replaceAll("_#5#_", "\\?"); // Fragezeichen !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        Katastername = Katastername.replaceAll("_###_", "\\\\"); // Backslash !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        Katastername = Katastername.replaceAll("_####_", "\\|"); // ??? Pipe Zeichen !!!ACHTUNG: BILDSCHIRMTASTATUR NOTWENDIG!!
        return Katastername;
    }

    public static String getExternalStorageDirectory() {
        // Absolute path of the primary shared storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * True only when the editor equals the current user's editor name ignoring case and the stored
     * date falls on today's calendar day; mysql selects which of the two date formats is used to
     * parse Datumzeit.
     */
    static boolean checkSameUserSameDay(String Bearbeiter, String Datumzeit, boolean mysql) {
        try {

//Wenn die Objekttabelle noch kein Datum enthält
            Bearbeiter = Bearbeiter.toLowerCase();
            // An empty date means nothing was recorded yet, so it never counts as the same day.
            if (Datumzeit.isEmpty())
                return (false);
            if (Bearbeiter.equals(CurrentUser.getInstance().getBearbeiter().toLowerCase())) {
                if (mysql) {
                    // Because the date parsers return the current time for unparsable text, an
                    // unreadable date compares as today here and in the else branch.
                    return (compareDateParts(getDateInParts(getDateFromStringMYSQL(Datumzeit)), getDateInParts(Calendar.getInstance().getTime())));
                } else {
                    return (compareDateParts(getDateInParts(CUtil.getDateFromString(Datumzeit)), getDateInParts(Calendar.getInstance().getTime())));
                }
            }
            return (false);
        } catch (Exception e) {
            // Any exception, for example a null editor or date, is logged and treated as not the
            // same day.
            ExceptionController.logException(e);
            return false;
        }
    }

    // Spiegelt eine Zahl innerhalb des Bereichs [min, max]
    private static int reverseNumber(int num, int min, int max) {
        // Mirrors num within the range: with min 0 and max 5, 0 maps to 5 and 2 maps to 3.
        return (max + min) - num;
    }

    // Hilfsfunktion für die Linienfarbe in Abhängigkeit von der Position des Wertes in der Liste
    public static int getColorForValue(FieldNames field, List<String> alist, String Val, boolean ErstkontrolleForm) {
        int listsize = alist.size();
        // An empty value gives 0, which as an ARGB int is fully transparent black.
        if (TextUtils.isEmpty(Val)) {
            return 0;
        }
        if (!alist.contains(Val)) {
            // A value missing from the list gets a fresh random color on each call, so repeated
            // calls do not return the same color.
            return randomColor();
        }
        int valuepos = alist.indexOf(Val);
        //Wenn Blattkrankheiten, dann den ersten Punkt (Keine relevant) nicht mit einbeziehen (an dem Punkt bleibt die Farbe Schwarz)
        if (field == FieldNames.bew_sympt && valuepos == 0)
            return 0;

        //Wenn Blattkrankheiten, dann den ersten Punkt (Keine relevant) nicht mit einbeziehen
        if (field == FieldNames.bew_sympt) {
            // For bew_sympt the first entry is left out of the scale, so a list of 5 becomes size
            // 4 and the value at position 2 is colored as index 1.
            listsize -= 1;
            valuepos -= 1;
        }

        // ErstkontrolleForm flips the scale so the first entry is yellow and the last red;
        // otherwise the first is red and the last yellow.
        if (ErstkontrolleForm) {
            // in farbe von Gelb bis Rot
            return getColorFromYellowToRed(listsize, valuepos);
        } else {
            // in farbe von Rot bis Gelb
            return getColorFromRedToYellow(listsize, valuepos);
        }
    }

    private static int getColorFromYellowToRed(int list_size, int index) {
        // Mirrors the index within 0..list_size-1 and reuses the red-to-yellow scale: with 6
        // entries index 0 becomes 5 and is therefore yellow.
        return getColorFromRedToYellow(list_size, reverseNumber(index, 0, list_size - 1)); //Kehrwert bilden
    }

    /**
     * Maps an index onto four bands (red, dark orange, bright orange, yellow) across list_size
     * entries; index 0 and an empty list are red, and the last index is yellow.
     */
    private static int getColorFromRedToYellow(int list_size, int index) {
        if (list_size != 0 && index != 0) {
            int lastIndex = list_size - 1;
            if (index == lastIndex) {
                return (RP.color(R.color.tree_yellow)); //Gelb
            } else {
                // Short lists: with 3 entries the middle one is dark orange; with 4, index 1 is
                // dark and index 2 bright orange.
                if (list_size == 3) {
                    return (RP.color(R.color.tree_orange_dark));
                } else if (list_size == 4) {
                    if (index == 1)
                        return (RP.color(R.color.tree_orange_dark));
                    else
                        return (RP.color(R.color.tree_orange_bright));
                } else {
                    // For five or more entries the list is cut into four bands. With 6 entries:
                    // mod 2, mod2 2, fullSegment 2, segment 1, so index 1 is dark orange via the
                    // first branch, 2 and 3 are bright orange and 4 and 5 yellow via the second.
                    int mod = list_size % 4;
                    int mod2 = 4 - mod;
                    int segment = list_size / 4;
                    int fullSegment = segment;
                    if (mod != 0) {
                        segment += 1;
                        fullSegment = segment;
                        segment = Math.abs(segment - 1);
                    }
                    // With mod 0 this bound is 0, so sizes divisible by four always take the
                    // second branch: with 8 entries, 0 and 1 are red, 2 and 3 dark orange, 4 and 5
                    // bright orange, 6 and 7 yellow.
                    if (index < (mod == 0 ? 0 : (segment * mod2))) {
                        if (index <= segment - 1) {
                            return (RP.color(R.color.tree_red)); //Rot
                        } else if (index < (2 * segment)) {
                            return (RP.color(R.color.tree_orange_dark)); //orange dunkel
                        } else if (index < (3 * segment)) {
                            return (RP.color(R.color.tree_orange_bright)); // orange hell
                        } else {
                            return (RP.color(R.color.tree_yellow)); //Gelb
                        }
                    } else {
                        // Counts bands back from the last index: the top fullSegment entries are
                        // yellow, the next fullSegment bright orange, the next dark orange, the
                        // rest red.
                        int TwoSegs = lastIndex - (2 * fullSegment);
                        int ThreeSegs = lastIndex - (3 * fullSegment);
                        if (index > lastIndex - fullSegment) {
                            return (RP.color(R.color.tree_yellow)); //Gelb
                        } else if (index > TwoSegs) {
                            return (RP.color(R.color.tree_orange_bright)); //orange (hell)
                        } else if (index > ThreeSegs) {
                            return (RP.color(R.color.tree_orange_dark)); // orange (dunkel)
                        } else {
                            return (RP.color(R.color.tree_red)); //Rot
                        }
                    }
                }
            }
        } else {
            // Index 0 and an empty list both land here.
            return (RP.color(R.color.tree_red)); //Rot
        }
    }


    public static int randomColor() {
        Random rnd = new Random();
        // Channels are capped: red 0 to 149, green 0 to 199, blue 0 to 255, with alpha always
        // opaque.
        int red = rnd.nextInt(150);
        int green = rnd.nextInt(200);
        int blue = rnd.nextInt(256);
        int color = Color.argb(255, red, green, blue);

        // Draws again when the color exactly equals one of the four status colors, so a random
        // color never matches them; such a repeat is rare, so the recursion stays shallow.
        if (color == RP.color(R.color.tree_red)
                || color == RP.color(R.color.tree_orange_dark)
                || color == RP.color(R.color.tree_orange_bright)
                || color == RP.color(R.color.tree_yellow))
            return randomColor();

        return color;
    }

    // Hilfsfunktion für die Linienfarbe in Abhängigkeit von mnKontrolleText
    //
    public static int getColorBynKontrolleText(String Value) {
//Die Kontrollintervallberechnungen
        CArbokatCalcTimeInterval.getInstance().set(Calendar.getInstance().getTime());
        // Null is treated as empty text, which compares below any non-empty interval text.
        String sktext = "";
        int compareresult;
        int compareresultNext;
        if (Value != null) {
            sktext = Value;
        }
        // String.compareTo against the interval text for now: equal gives yellow, greater gives
        // green or light green, smaller gives red or blue.
        compareresult = sktext.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText()); //Gelb oder Grün
        // This call changes the shared CArbokatCalcTimeInterval instance, which keeps that state
        // after this method returns.
        CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
        compareresultNext = sktext.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText()); // Hellgrün oder Grün
        if (compareresult == 0) {
           return (RP.color(R.color.tree_yellow)); //GELB
        } else if (compareresult > 0) {
            if (compareresultNext == 0) { // Hellgrün
                return (RP.color(R.color.tree_light_green));
            } else { // Grün
                return (RP.color(R.color.tree_green));  // GRÜN
            }
        } else if (PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false)) {
            return (RP.color(R.color.tree_blue)); //blau
        } else {
            return (RP.color(R.color.tree_red)); //rot
        }
    }

    /**
     * macht aus einer Liste von GUID ein SQL-Konforme Darstellung
     * Beispiel: '232323', '34343dd'
     */
    public static String concatGUIDs(List<String> uuids) {
        // Wraps each ID in single quotes and separates them with comma and space, e.g. [a, b]
        // gives 'a', 'b'; an empty list gives an empty string. IDs go in as they are, without the
        // apostrophe doubling of getStringForDB.
        StringBuilder sb = new StringBuilder();
        String delimiter = "";
        for (String uuid : uuids) {
            sb.append(delimiter).append("'").append(uuid).append("'");
            if (delimiter.isEmpty())
                delimiter = ", ";
        }
        return sb.toString();
    }

    /**
     * Shows a blocking update notice when the database version from the Katastereinstellungen
     * compares greater, by String.compareTo, than the version this app build expects.
     */
    public static void checkDB_Version() {
        String DB_Version = RP.string(R.string.arbokat_db_version_name);
        if (ControlKatastereinstellungen.getInstance().getDB_Version().compareTo(DB_Version) > 0) {
            // Dialogs must be shown on the UI thread, so the work is posted there whatever thread
            // calls this.
            CContext.getActivity().runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(CContext.getContext());
                // The dialog is not cancelable, so the only way out is the OK button, which leaves
                // the app.
                builder.setCancelable(false);
                builder.setPositiveButton(RP.string(R.string.ok), (dialog, which) -> {
                    final String appPackageName = CContext.getActivity().getPackageName();

                    try {
                        // Tries the store app first; if no activity handles that scheme, the web
                        // store page is opened instead.
                        CContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        CContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    // Finishes the current activity after launching the store, whichever branch
                    // ran.
                    CContext.getActivity().finish();
                });
                AlertDialog alert = builder.create();
                alert.setTitle(RP.string(R.string.hinweis));
                alert.setMessage(RP.string(R.string.hinweis_update));
                alert.show();
            });
        }
    }
}
