// Stand-in for Play Services' GeofencingEvent: a transition read back from its Intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String LOCATION = "com.google.android.location.intent.extra.triggering_location";
    private static final String IDS = "com.google.android.location.intent.extra.geofence_list";

    private int errorCode = -1;
    private int transition = -1;
    private Location triggeringLocation;
    private List<Geofence> geofences = new ArrayList<>();

    public static GeofencingEvent fromIntent(Intent intent) {
        GeofencingEvent event = new GeofencingEvent();
        if (intent == null || !intent.hasExtra(TRANSITION)) {
            event.errorCode = 1000;
            return event;
        }
        event.transition = intent.getIntExtra(TRANSITION, -1);
        event.triggeringLocation = intent.getParcelableExtra(LOCATION);
        for (String id : intent.getStringArrayListExtra(IDS)) {
            event.geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return event;
    }

    public boolean hasError() { return errorCode != -1; }
    public int getErrorCode() { return errorCode; }
    public int getGeofenceTransition() { return transition; }
    public Location getTriggeringLocation() { return triggeringLocation; }
    public List<Geofence> getTriggeringGeofences() { return geofences; }

    @Override
    public String toString() {
        return "GeofencingEvent[transition=" + transition + ", geofences=" + geofences.size() + "]";
    }
}
