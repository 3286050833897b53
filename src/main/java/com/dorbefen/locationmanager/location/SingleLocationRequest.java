/*
 * Gets one position fix from the fused location provider by asking for up to maxAttempts
 * high-accuracy updates, which are sent through a PendingIntent to LocationService, and by arming
 * a main-looper timer for the same timeout. Samples passed back into addLocation build up in a
 * list. A sample within the desired accuracy, or within the stationary radius when no accuracy is
 * given, drops maxAttempts to zero so isComplete turns true. finish runs its work once: on timeout
 * it posts either the best sample or the request itself on EventBus, then cancels the timer and
 * the updates.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPS Location Acquisition Strategy.
 *
 */
public class SingleLocationRequest {
    /**
     * Upper bound on both the updates requested and the samples needed for isComplete, unless args
     * override it.
     */
    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;
    public static final Float GOOD_ACCURACY_THRESHOLD = 10.0f;

    /**
     * Action codes stored in action and passed on with SecurityExceptionEvent.
     */
    public static final int ACTION_MOTION_CHANGE = 1;
    public static final int ACTION_GET_CURRENT_POSITION = 2;
    public static final int ACTION_PROVIDER_CHANGE = 3;

    /**
     * Shared counter behind every instance's id; init pre-increments it, so the first id is 1001.
     */
    private static int nextId = 1000;
    public int id = 0;

    // Services
    private Context context;
    private GoogleApiClient googleApiClient;
    private Handler timerHandler;
    private Runnable timeoutRunnable;

    // Static factory methods
    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject args, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_GET_CURRENT_POSITION, args);
        return request;
    }
    /**
     * Takes a caller-chosen action code but no args, so timeout and attempts come from the
     * defaults.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);
        return request;
    }

    private int timeout;                                    // <-- location timeout seconds.
    public int maxAttempts                  = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    public int action                       = 0;
    private Integer desiredAccuracy;
    private ArrayList locations             = new ArrayList<Location>();
    private PendingIntent pendingIntent;
    public TSCallback callback;
    public JSONObject arguments;

    public Boolean timedOut       = false;
    private boolean finished      = false;

    /**
     * Does not call start; the caller must call it before samples can arrive.
     */
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        init();
        // Posting to the main looper makes the timeout run on the main thread whatever thread
        // built the request.
        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        init();
        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.callback = callback;
        maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    /**
     * Wraps a location that is already known: with maxAttempts at 0 the request is complete right
     * after addLocation. No context, client or handler is set, so start cannot be used on this
     * instance.
     */
    public SingleLocationRequest(Location location) {
        init();
        maxAttempts = 0;
        action = ACTION_GET_CURRENT_POSITION;
        Bundle extras = location.getExtras();
        if (extras != null) {
            // Tags the location's existing extras with this request's id; a location without
            // extras gets no tag.
            extras.putInt(a.run(b.a("")), this.id);
        }

        addLocation(location);
    }

    private void init() {
        id = ++nextId;
    }

    public void start(int action, @Nullable JSONObject args) {
        this.arguments = args;
        this.action = action;
        // Settings supply the default timeout, and args may replace it.
        this.timeout = Settings.getLocationTimeout();
        if (args != null) {
            try {
                // A JSONException stops reading the remaining keys, but overrides already read
                // stay applied.
                if (args.has(a.run(b.a("")))) {
                    maxAttempts = args.getInt(a.run(b.a("")));
                }
                if (args.has(a.run(b.a("")))) {
                    this.timeout = args.getInt(a.run(b.a("")));
                }
                if (args.has(a.run(b.a("")))) {
                    this.desiredAccuracy = args.getInt(a.run(b.a("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // setNumUpdates caps deliveries at maxAttempts; the expiration is in milliseconds, so a 30
        // s timeout gives 30000; zero intervals and displacement ask for updates as fast as
        // possible.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(maxAttempts)
                .setExpirationDuration(timeout*1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent intent = new Intent(context, LocationService.class);
        // The id is used as the action suffix and as the request code, so each request gets its
        // own PendingIntent; FLAG_CANCEL_CURRENT replaces any matching one.
        intent.setAction(a.run(b.a("")) + Integer.toString(id));
        pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pendingIntent);
        } catch (SecurityException e) {
            // Even after a SecurityException, the timeout below is still scheduled.
            TSLog.e(a.run(b.a("")) + e.getMessage());
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }

        timeoutRunnable = createTimeoutHandler();
        timerHandler.postDelayed(timeoutRunnable, timeout*1000);
    }

    private Runnable createTimeoutHandler() {
        return new TimeoutTask(this);
    }

    public void addLocation(Location location) {
        // Every sample is kept for getBestLocation, whatever its accuracy.
        locations.add(location);

        // Improved-enough accuracy, stop aqcuiring samples.
        if (desiredAccuracy != null) {
            if (location.getAccuracy() <= desiredAccuracy) {
                maxAttempts = 0;
            }
        } else if ((location.getAccuracy() <= Settings.getStationaryRadius())) {
            maxAttempts = 0;
        }
        Bundle extras = location.getExtras();
        // Creates the bundle so the keys below can be written.
        if (extras == null) {
            location.setExtras(new Bundle());
            extras = location.getExtras();
        }
        if (arguments != null) {
            // The args go into the extras as a JSON string so the receiver can see the request
            // options.
            extras.putString(a.run(b.a("")), arguments.toString());
        }
        // Only samples that arrive before completion get this flag.
        if (!isComplete()) {
            extras.putBoolean(a.run(b.a("")), true);
        }
    }

    public Location getBestLocation() {
        Location best = null;
        for (Object obj : locations) {
            Location location = (Location) obj;

            // The first sample seeds best; strict less-than keeps the earliest of any ties, so
            // accuracies 12, 8, 8 pick the first 8.
            if (best == null) {
                best = location;
            }
            if (location.getAccuracy() < best.getAccuracy()) {
                best = location;
            }
        }
        if (best != null) {
            Bundle extras = best.getExtras();
            if (extras == null) {
                extras = new Bundle();
                best.setExtras(extras);
            }
            // Removes a key from the chosen location's extras before returning it.
            extras.remove(a.run(b.a("")));

            if (arguments != null) {
                try {
                    // Copies one boolean option from args into the extras when args contain it.
                    if (arguments.has(a.run(b.a("")))) {
                        extras.putBoolean(a.run(b.a("")), arguments.getBoolean(a.run(b.a(""))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return best;
    }

    public void finish() {
        // Guards against a second call, for example from both completion and the timeout.
        if (finished) { return; }
        finished = true;

        if (timedOut) {
            TSLog.w(a.run(b.a("")) + id);
            // If we've collected any locations so far, use the best one.
            if (!locations.isEmpty()) {
                TSLog.i(a.run(b.a("")));
                // Setting maxAttempts to the count collected makes isComplete true: with 2 of 3
                // samples it becomes 2.
                this.maxAttempts = locations.size();
                this.timedOut = false;
                SingleLocationResult event = new SingleLocationResult(this.id, getBestLocation());
                EventBus.getDefault().post(event);
            } else {
                // With no samples, subscribers get the request itself with timedOut still true.
                EventBus.getDefault().post(this);
            }
        }
        // Cancels the timer so it cannot fire after finishing.
        if (timeoutRunnable != null) {
            timerHandler.removeCallbacks(timeoutRunnable);
        }
        // Updates are removed only while the client is connected.
        if ((pendingIntent != null) && (googleApiClient != null) && (googleApiClient.isConnected())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
        }
    }

    public boolean isComplete() {
        // With maxAttempts at 0 this is true even with no samples, since size is at least 0.
        return (this.locations.size() >= this.maxAttempts);
    }
}
