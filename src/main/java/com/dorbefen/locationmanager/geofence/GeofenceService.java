/*
 * Receives the geofence transition PendingIntent that GeofenceManager registers, running on the
 * IntentService worker thread, and forwards valid enter, exit or dwell events on the default
 * EventBus. Before posting, it adds a marker string and the current battery level and charging
 * state to the extras of the triggering location.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    static private final String TAG = e.run(d.run(""));

    public GeofenceService() {
        super(e.run(d.run("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        Log.i(e.run(d.run("")), e.run(d.run("")) + geofencingEvent);

        // An event carrying an error code is logged and dropped without being posted.
        if (geofencingEvent.hasError()) {
            Log.e(e.run(d.run("")), e.run(d.run("")) + geofencingEvent.getErrorCode());
            return;
        }

        Location triggerLocation = geofencingEvent.getTriggeringLocation();
        Bundle extras = triggerLocation.getExtras();
        // A location may have no extras bundle, so a new one is made to hold the added values.
        if (extras == null) { extras = new Bundle(); }
        extras.putString(e.run(d.run("")), e.run(d.run("")));

        // Registering a null receiver registers nothing; it returns the last sticky broadcast
        // matching the filter, or null when there is none.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(e.run(d.run(""))));
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(e.run(d.run("")), -1);
            int scale = batteryStatus.getIntExtra(e.run(d.run("")), -1);
            // Level divided by scale gives a fraction; 45 of 100 gives 0.45.
            float batteryPct = level / (float) scale;
            extras.putFloat(e.run(d.run("")), batteryPct);

            int status = batteryStatus.getIntExtra(e.run(d.run("")), -1);
            // A full battery counts as charging, along with one that is actively charging.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(e.run(d.run("")),isCharging);
        }
        triggerLocation.setExtras(extras);

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // Subscribers receive the whole GeofencingEvent; any other transition code is dropped
            // without a post.
            EventBus.getDefault().post(geofencingEvent);
        }
    }
}
