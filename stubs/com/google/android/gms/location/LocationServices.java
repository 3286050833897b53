// Stand-in for Google Play Services' location entry points (a host program plus a device).
package com.google.android.gms.location;

public class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
