// Stand-in for Play Services' fused location provider (a device). It keeps the location requests
// that the library registers and delivers nothing; with no fix, getLastLocation answers null.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<PendingIntent, LocationRequest> requests = new LinkedHashMap<>();

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        requests.put(intent, request);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        requests.remove(intent);
    }

    /**
     * Null even with requests registered; the real provider answers its last known fix.
     */
    public synchronized Location getLastLocation(GoogleApiClient client) {
        return null;
    }
}
