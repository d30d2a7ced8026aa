// Stand-in for the ArcGIS Runtime SDK class Credential.
package com.esri.arcgisruntime.security;

public abstract class Credential {
}
