// Stand-in for the ArcGIS Runtime SDK class AuthenticationChallenge.
package com.esri.arcgisruntime.security;

public class AuthenticationChallenge {
}
