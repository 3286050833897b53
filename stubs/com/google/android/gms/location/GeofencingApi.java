// Stand-in for Play Services' geofencing (a device). It keeps the geofences that the library
// registers, with their PendingIntent, and sends no transitions.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private static class Entry {
        Geofence geofence;
        PendingIntent target;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * No location permission is checked here; the real API throws SecurityException without it.
     */
    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent target) {
        for (Geofence geofence : request.geofences) {
            Entry entry = new Entry();
            entry.geofence = geofence;
            entry.target = target;
            entries.put(geofence.requestId, entry);
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        entries.keySet().removeAll(requestIds);
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent target) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().target.equals(target)) {
                ids.add(e.getKey());
            }
        }
        entries.keySet().removeAll(ids);
    }
}
