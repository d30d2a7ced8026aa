// Stand-in for the ArcGIS Runtime SDK class LayerList.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.ArrayList;

public final class LayerList extends ArrayList<Layer> implements ListenableList<Layer> {
}
