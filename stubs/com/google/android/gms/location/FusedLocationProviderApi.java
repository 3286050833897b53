// Stand-in for Play Services' fused location provider (a device). A location handed to
// setMockLocation reaches every registered PendingIntent as a LocationResult, the way Play Services
// delivers updates, and is checked against the registered geofences.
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

public class FusedLocationProviderApi {
    private final Map<PendingIntent, LocationRequest> requests = new LinkedHashMap<>();
    private final Map<PendingIntent, Integer> delivered = new LinkedHashMap<>();
    private Location lastLocation;

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        requests.put(intent, request);
        delivered.put(intent, 0);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        requests.remove(intent);
        delivered.remove(intent);
    }

    public synchronized Location getLastLocation(GoogleApiClient client) {
        return lastLocation == null ? null : new Location(lastLocation);
    }

    public void setMockLocation(GoogleApiClient client, Location location) {
        List<PendingIntent> targets;
        synchronized (this) {
            lastLocation = new Location(location);
            targets = new ArrayList<>(requests.keySet());
        }
        for (PendingIntent target : targets) {
            int count;
            synchronized (this) {
                LocationRequest request = requests.get(target);
                if (request == null) {
                    continue;
                }
                count = delivered.get(target) + 1;
                delivered.put(target, count);
                if (count >= request.getNumUpdates()) {
                    requests.remove(target);
                }
            }
            Intent fillIn = new Intent();
            LocationResult.create(Collections.singletonList(new Location(location))).writeTo(fillIn);
            send(client, target, fillIn);
        }
        LocationServices.GeofencingApi.onLocation(client, location);
    }

    static void send(GoogleApiClient client, PendingIntent target, Intent fillIn) {
        try {
            target.send(client.getContext(), 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // The receiver is gone, as with the real provider.
        }
    }
}
