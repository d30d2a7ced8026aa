// Stand-in for the ArcGIS Runtime SDK class PartCollection.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;

public final class PartCollection extends ArrayList<Part> {
}
