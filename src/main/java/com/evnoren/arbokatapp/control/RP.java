/*
 * Resolves Android resource ids into strings, colors and drawables through the context returned by
 * CContext.getContext(), so callers outside an Activity can read resources. The two switch methods
 * build on string: fieldName maps a FieldNames constant to one string resource, and defaultName
 * maps it to another, mostly a title_ or alias_ resource. The two maps cover different sets of
 * constants, and each falls back to an empty string for a constant it does not list. Each call
 * reads the context afresh, so results follow whatever context and theme it returns at that
 * moment.
 */
package com.evnoren.arbokatapp.control;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.FieldNames;

/**
 * Holds no state; every member is a static helper.
 */
public class RP {

    /**
     * Returns the text of a string resource; Resources.getString throws
     * Resources.NotFoundException when the id names no string, and the switch methods below pass
     * that on to their callers.
     */
    public static String string(int id) {
        return CContext.getContext().getResources().getString(id);
    }

    /**
     * Returns a resolved ARGB color value, not a resource id; passing the theme lets
     * theme-dependent color resources resolve, and ResourcesCompat picks the themed or unthemed
     * Resources call to suit the API level.
     */
    public static int color(int id) {
        return ResourcesCompat.getColor(CContext.getContext().getResources(), id, CContext.getContext().getTheme());
    }

    /**
     * Loads a drawable against the current theme; ResourcesCompat.getDrawable may return null,
     * which View.setBackground in UIEvents treats as removing the background.
     */
    public static Drawable drawable(int id) {
        return ResourcesCompat.getDrawable(CContext.getContext().getResources(), id, CContext.getContext().getTheme());
    }

    /**
     * Each case returns directly, so no case falls through into the next. A null argument throws
     * NullPointerException at the switch, since a switch on an enum reads its ordinal.
     */
    public static String fieldName(FieldNames fieldName) {
        switch (fieldName) {
            case baum_kategorie:
                return string(R.string.id_baum_kategorie);
            case nummer:
                return string(R.string.id_nummer);
            case plakette:
                return string(R.string.id_plakette);
            // Some constants map to a resource whose name differs from the constant, for example
            // kontrolldatum to kontrolle_datum and vs_bearbeiter to kontrolle_bearbeiter, so read
            // the mapping case by case rather than inferring it from names.
            case kontrolldatum:
                return string(R.string.kontrolle_datum);
            case art_b:
                return string(R.string.art_botanisch);
            case art_d:
                return string(R.string.art_deutsch);
            case vs_bearbeiter:
                return string(R.string.kontrolle_bearbeiter);
            case bew_kontrolle:
                return string(R.string.kontrolle_bewertung);
            case nKD:
                return string(R.string.nkontrolle_datum);
            case nKT:
                return string(R.string.nkontrolle_text);
            case kommentar_vs:
                return string(R.string.kontrolle_kommentar);
            case durchmesser:
                return string(R.string.id_durchmesser);
            case umfang:
                return string(R.string.id_umfang);
            case kronen_dm:
                return string(R.string.id_kronendurchmesser);
            case hoehe:
                return string(R.string.id_hoehe);
            case jahr_pflanzung:
                return string(R.string.jahr_pflanzung);
            case sicherheitserwartung:
                return string(R.string.id_sicherheitserwartung);
            // The five constants from bew_wurzel to bew_sympt all return the same
            // symptome_bewertung string, so this method alone gives them identical labels.
            case bew_wurzel:
                return string(R.string.symptome_bewertung);
            case bew_stamm:
                return string(R.string.symptome_bewertung);
            case bew_krone:
                return string(R.string.symptome_bewertung);
            case bew_gruppe:
                return string(R.string.symptome_bewertung);
            case bew_sympt:
                return string(R.string.symptome_bewertung);
            case dringlichkeit:
                return string(R.string.id_dringlichkeit);
            case k_form:
                return string(R.string.id_kronenform);
            case massnahme:
                return string(R.string.id_massnahme);
            case firma:
                return string(R.string.id_firma);
            case qualitaet:
                return string(R.string.qualitaet);
            case massnahme_kommentar:
                return string(R.string.id_kommentar);
            case physiologie:
                return string(R.string.id_physiologie);
            case vitalitaet:
                return string(R.string.id_vitalitaet);
            case sonstiges:
                return string(R.string.id_sonstiges);
            // From alg01 onward, each constant maps to the string resource of the same name.
            case alg01:
                return string(R.string.alg01);
            case alg02:
                return string(R.string.alg02);
            case alg03:
                return string(R.string.alg03);
            case alg04:
                return string(R.string.alg04);
            case alg05:
                return string(R.string.alg05);
            case alg06:
                return string(R.string.alg06);
            case alg07:
                return string(R.string.alg07);
            case alg08:
                return string(R.string.alg08);
            case alg09:
                return string(R.string.alg09);
            case bw01:
                return string(R.string.bw01);
            case bw02:
                return string(R.string.bw02);
            case so01:
                return string(R.string.so01);
            case so02:
                return string(R.string.so02);
            case so03:
                return string(R.string.so03);
            case area_gis:
                return string(R.string.area_gis);
            case area:
                return string(R.string.area);
            case baum_anzahl:
                return string(R.string.baum_anzahl);
        }
        // Reached for any constant without a case, such as bewertung, sympt_krone or
        // massnahme_afh, which only defaultName handles; callers get an empty label rather than an
        // exception.
        return "";
    }

    /**
     * Its case list differs from fieldName: plakette, nKT and alg01 have a label there but an
     * empty default name here, while bewertung and the sympt_ constants have a default name here
     * but an empty label there.
     */
    public static String defaultName (FieldNames fieldName){
        switch (fieldName) {
            case baum_kategorie:
                return string(R.string.title_kategorie);
            case nummer:
                return string(R.string.title_nummer);
            case kontrolldatum:
                return string(R.string.title_kontrolldatum);
            case sonstiges:
                return string(R.string.title_sonstiges);
            case art_b:
                return string(R.string.title_art_b);
            case art_d:
                return string(R.string.title_art_d);
            case vitalitaet:
                return string(R.string.title_vitalitaet);
            // durchmesser, kronen_dm and umfang use alias_ resources rather than title_ ones.
            case durchmesser:
                return string(R.string.alias_durchmesser);
            case hoehe:
                return string(R.string.title_hoehe);
            case kronen_dm:
                return string(R.string.alias_kronendurchmesser);
            case k_form:
                return string(R.string.title_kronenform);
            case jahr_pflanzung:
                return string(R.string.title_pflanzjahr);
            case sicherheitserwartung:
                return string(R.string.title_sicherheitserwartung);
            case umfang:
                return string(R.string.alias_umfang);
            case physiologie:
                return string(R.string.title_physiologie);
            case area_gis:
                return string(R.string.title_area_gis);
            case area:
                return string(R.string.title_area);
            case baum_anzahl:
                return string(R.string.title_anzahl);
            case nKD:
                return string(R.string.title_datum_nk);
            case bew_wurzel:
                return string(R.string.title_bewertung_wurzeln);
            case bew_stamm:
                return string(R.string.title_bewertung_stamm);
            case bew_krone:
                return string(R.string.title_bewertung_krone);
            case bew_gruppe:
                return string(R.string.title_bewertung_gruppe);
            case bewertung:
                return string(R.string.title_bewertung);
            case sympt_krone:
                return string(R.string.title_symptome_krone);
            case sympt_stamm:
                return string(R.string.title_symptome_stamm);
            case sympt_wurzel:
                return string(R.string.title_symptome_wurzel);
            case sympt_gruppe:
                return string(R.string.title_symptome_gruppe);
            case massnahme:
                return string(R.string.title_massnahme);
            case massnahme_afh:
                return string(R.string.title_afh);
            case massnahme_kommentar:
                return string(R.string.title_kommentar_massnahme);
            case dringlichkeit:
                return string(R.string.title_dringlichkeit);
            case firma:
                return string(R.string.title_firma);
            case qualitaet:
                return string(R.string.title_qualitaet);
            case kommentar_vs:
                return string(R.string.title_kommentar);
            case vs_bearbeiter:
                return string(R.string.title_kontrolleur);
            case bew_kontrolle:
                return string(R.string.title_verkehrssicherheit);
        }
        // The same empty-string fallback as fieldName, reached here by plakette, nKT, bew_sympt
        // and every alg, bw and so constant.
        return "";
    }
}
