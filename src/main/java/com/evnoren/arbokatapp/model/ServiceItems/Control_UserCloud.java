/*
 * Gson data holder for a "UserId", "Password" and "Type" triple, each kept as a plain string.
 */
package com.evnoren.arbokatapp.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

public class Control_UserCloud {
    @SerializedName("UserId")
    public String user_id;
    @SerializedName("Password")
    public String password;
    @SerializedName("Type")
    public String type;
}
