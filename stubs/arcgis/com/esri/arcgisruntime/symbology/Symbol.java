// Stand-in for the ArcGIS Runtime SDK class Symbol.
package com.esri.arcgisruntime.symbology;

public abstract class Symbol {
}
