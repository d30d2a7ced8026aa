// Stand-in for the ArcGIS Runtime SDK class LabelDefinition.
package com.esri.arcgisruntime.arcgisservices;

public class LabelDefinition {

    private final String json;

    private LabelDefinition(String json) {
        this.json = json;
    }

    public static LabelDefinition fromJson(String json) {
        return new LabelDefinition(json);
    }
}
