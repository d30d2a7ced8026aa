/*
 * Immutable record of one Kontrollvorgang as received through Gson: a numeric id and status, a
 * name, a user id and two date strings. getStatusString maps the status code to a German label.
 * getDate_export parses the export date through CUtil into epoch milliseconds.
 */
package com.evnoren.arbokatapp.model.ServiceItems;

import com.google.gson.annotations.SerializedName;
import com.evnoren.arbokatapp.control.CUtil;

import java.util.Calendar;
import java.util.Date;

public class KontrollvorgangItem {
    @SerializedName("Id")
    private final int id;

    @SerializedName("Status")
    private final int status;

    @SerializedName("Name")
    private final String name;

    /**
     * bearbeiter is filled from the JSON key "UserId", not from a key of its own name.
     */
    @SerializedName("UserId")
    private final String bearbeiter;

    @SerializedName("Date_Export")
    private final String date_export;

    @SerializedName("Date_Edit")
    private final String date_edit;


    public KontrollvorgangItem(final int kvs_id,
                               final int status,
                               final String name,
                               final String bearbeiter,
                               final String date_export,
                               final String date_edit){

        this.id          = kvs_id;
        this.status      = status;
        this.name        = name;
        this.bearbeiter  = bearbeiter;
        this.date_export = date_export;
        this.date_edit   = date_edit;
    }

    public int getId() {
        return id;
    }
    public int getStatus() {
        return status;
    }
    public String getStatusString(){

        // Codes 0 to 3 and -1 have labels; any other code, e.g. 7, falls through to the empty
        // string.
        if(status == 0)
            return "bereitgestellt";
        else if(status == 1)
            return "in Bearbeitung";
        else if(status == 2)
            return "abgeschlossen";
        else if(status == 3)
            return "in Pause";
        else if(status == -1)
            return "fehlerhaft";

        return "";
    }
    public String getBearbeiter() {
        return bearbeiter;
    }

    public String getName() {
        return name;
    }
    /**
     * Parses date_export with CUtil.getDateFromStringMYSQL and reads it back through a Calendar,
     * which returns the same instant as milliseconds since the epoch. If the parser returns null,
     * cal.setTime throws a NullPointerException.
     */
    public long getDate_export() {

        Date date = CUtil.getDateFromStringMYSQL(date_export);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.getTimeInMillis();
    }
    /**
     * Returns the string exactly as received, with no parsing, unlike getDate_export.
     */
    public String getDate_ExportString() {

        return date_export;
    }
    public String getDate_EditString() {
        return date_edit;
    }
}
