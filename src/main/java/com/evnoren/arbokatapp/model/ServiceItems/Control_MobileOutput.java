/*
 * Gson data holder for "Id" and "Statement" plus a "GUID_Output" key, all read as strings.
 */
package com.evnoren.arbokatapp.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

public class Control_MobileOutput {
    @SerializedName("Id")
    public String id;
    @SerializedName("Statement")
    public String statement;
    @SerializedName("GUID_Output")
    public String guid_output;
}
