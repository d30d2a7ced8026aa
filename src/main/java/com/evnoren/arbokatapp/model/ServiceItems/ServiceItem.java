/*
 * Generic Gson envelope pairing a "table_id" string with a list of rows of type T under "data".
 */
package com.evnoren.arbokatapp.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceItem<T> {

    @SerializedName("table_id")
    public String table_id;
    @SerializedName("data")
    public List<T> data;
}
