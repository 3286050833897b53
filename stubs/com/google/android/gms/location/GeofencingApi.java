// Stand-in for Play Services' geofencing (a device). It keeps the registered geofences and, for each
// location the fused provider is handed, sends ENTER or EXIT transitions to the registering
// PendingIntent, as GeofencingEvent extras.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private static class Entry {
        Geofence geofence;
        PendingIntent target;
        Boolean inside;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent target) {
        for (Geofence geofence : request.geofences) {
            Entry entry = new Entry();
            entry.geofence = geofence;
            entry.target = target;
            entry.inside = (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 ? null : Boolean.FALSE;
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

    void onLocation(GoogleApiClient client, Location location) {
        List<Object[]> events = new ArrayList<>();
        synchronized (this) {
            for (Entry entry : entries.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        entry.geofence.latitude, entry.geofence.longitude, distance);
                boolean inside = distance[0] <= entry.geofence.radius;
                boolean initial = entry.inside == null;
                boolean changed = initial ? inside : inside != entry.inside;
                entry.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if (changed && (entry.geofence.transitionTypes & transition) != 0) {
                    events.add(new Object[] { entry.target, transition, entry.geofence.requestId });
                }
            }
        }
        for (Object[] event : events) {
            Intent fillIn = new Intent();
            GeofencingEvent.write(fillIn, (Integer) event[1], location, Collections.singletonList((String) event[2]));
            FusedLocationProviderApi.send(client, (PendingIntent) event[0], fillIn);
        }
    }
}
