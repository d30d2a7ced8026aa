/*
 * Gson data holder pairing a JSON "Id" with a "Statement" string.
 */
package com.evnoren.arbokatapp.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

public class Control_MobileCreate {
    @SerializedName("Id")
    public String id;
    @SerializedName("Statement")
    public String statement;
}
