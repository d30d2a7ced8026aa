/*
 * Gson data holder with eight string fields, each bound to a capitalized JSON key. Status, type
 * and date arrive as raw strings and are not parsed or checked here.
 */
package com.evnoren.arbokatapp.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

public class Control_MobileOutputControl {
    @SerializedName("Id")
    public String id;
    @SerializedName("GUID_Output")
    public String guid_output;
    @SerializedName("GUID_Baum")
    public String guid_baum;
    @SerializedName("Status")
    public String status;

    @SerializedName("Upload")
    public String upload;
    @SerializedName("Type")
    public String type;
    @SerializedName("Bearbeiter")
    public String bearbeiter;
    @SerializedName("Datum")
    public String datum;
}
