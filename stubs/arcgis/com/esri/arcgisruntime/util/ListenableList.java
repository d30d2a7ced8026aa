// Stand-in for the ArcGIS Runtime SDK class ListenableList.
package com.esri.arcgisruntime.util;

import java.util.List;

public interface ListenableList<E> extends List<E> {
}
