/*
 * Turns intents delivered by PendingIntents into EventBus posts. onHandleIntent first ensures the
 * BackgroundGeolocation hub exists. It then tests for an activity-recognition result, then a
 * location result, then alarm actions. Location results get battery extras from buildExtras and
 * are routed by action, with singleRequestId spotting single-position requests; an intent that
 * matches nothing is dropped.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.LastLocationEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.a;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives what the library's PendingIntents deliver (single-position requests, tracking and
 * watchPosition updates, activity recognition, heartbeat and stop-timeout alarms) and posts it.
 */
public class LocationService extends IntentService {

    public LocationService() {
        super(LocationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // When the process was started only by a PendingIntent, this builds the hub, whose
        // constructor loads settings and registers it on the bus before anything is posted here.
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        EventBus bus = EventBus.getDefault();
        // A missing action becomes empty, so the equals and startsWith calls never see null.
        String action = (intent.getAction() != null) ? intent.getAction() : "";

        if (ActivityRecognitionResult.hasResult(intent)) {
            bus.post(ActivityRecognitionResult.extractResult(intent));
        } else if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            Bundle extras = buildExtras(this);
            for (Location location : result.getLocations()) {
                // Each location gets its own copy of the one battery Bundle.
                location.setExtras(new Bundle(extras));
            }
            // Checked before the other actions: any action that is the prefix plus a number counts
            // as a single request.
            Integer requestId = singleRequestId(action);
            if (requestId != null) {
                bus.post(new SingleLocationResult(requestId, result.getLastLocation()));
            } else if (action.equals(a.run(com.dorbefen.locationmanager.location.b.a("")))) {
                bus.post(result);
            } else if (action.equals(a.run(com.dorbefen.locationmanager.location.b.a("")))) {
                bus.post(new LastLocationEvent(result.getLastLocation()));
            }
        } else if (action.equals(c.success(b.error("")))) {
            bus.post(new StopTimeoutEvent());
        } else if (action.equals(c.success(b.error("")))) {
            TSLog.notice(c.success(b.error("")));
        }
    }

    /** A single-position request's action is its prefix followed by the request id. */
    private static Integer singleRequestId(String action) {
        String prefix = a.run(com.dorbefen.locationmanager.location.b.a(""));
        if (!action.startsWith(prefix)) {
            return null;
        }
        try {
            // The prefix plus "42" gives 42; an empty or non-numeric suffix throws and yields
            // null, so the action falls through to the other checks.
            return Integer.valueOf(action.substring(prefix.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Battery state, added to each location's extras. */
    public static Bundle buildExtras(Context context) {
        Bundle extras = new Bundle();
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // intent; a null result leaves the extras empty.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Float division keeps the fraction: level 45 of scale 100 gives 0.45, where int
            // division would give 0.
            extras.putFloat(a.run(com.dorbefen.locationmanager.location.b.a("")), level / (float) scale);
            extras.putBoolean(a.run(com.dorbefen.locationmanager.location.b.a("")),
                    (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));
        }
        return extras;
    }
}
