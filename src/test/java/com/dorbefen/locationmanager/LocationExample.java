/*
 * Drives the library end to end under Robolectric. Each call is wrapped by step, so one failure
 * does not stop the rest. print turns callbacks into console lines, and libraryFrame points each
 * failure at the library code where it stopped.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.http.LocationSyncQueue;
import com.dorbefen.locationmanager.location.SingleLocationRequest;

import io.cordova.myapp1f78ed.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library example: makes BackgroundGeolocation from the app's activity and calls set-config,
 * start, get-current-position, add-geofence, sync and stop, printing what comes back or where each
 * one stops. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {
    interface Step {
        void run() throws Exception;
    }

    /**
     * Wraps a job name into a callback that prints success or error along with the value received.
     */
    static TSCallback print(final String job) {
        return new TSCallback() {
            public void success(Object result) { System.out.println(job + " -> success: " + result); }
            public void error(Object error) { System.out.println(job + " -> error: " + error); }
        };
    }

    static void step(String job, Step step) {
        try {
            step.run();
            // Fifty rounds of idling the main looper and sleeping 10 ms give about half a second
            // for main-thread posts and pool tasks to finish.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Throwable t) {
            // Catching Throwable, not Exception, means errors such as a missing class are reported
            // too.
            System.out.println(job + " -> stops: " + t + " at " + libraryFrame(t));
        }
    }

    static String libraryFrame(Throwable t) {
        // Walks the cause chain and returns the first frame in a com.dorbefen class, or "?" when
        // none appears.
        for (Throwable c = t; c != null; c = c.getCause()) {
            for (StackTraceElement e : c.getStackTrace()) {
                if (e.getClassName().startsWith("com.dorbefen")) {
                    return e.toString();
                }
            }
        }
        return "?";
    }

    @Test
    public void run() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Intent intent = activity.getIntent();
        // The first getInstance call builds the singleton from this activity; later steps get the
        // same instance.
        step("setConfig", () -> BackgroundGeolocation.getInstance(activity, intent)
                .setConfig(new JSONObject().put("distanceFilter", 10), print("setConfig")));
        step("start", () -> BackgroundGeolocation.getInstance(activity, intent).start(print("start")));
        // Robolectric records the services the start task asked for instead of running them, so
        // the first recorded one is created and started by hand.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            step("start (service)", () -> Robolectric.buildService(BackgroundGeolocationService.class, started).create().startCommand(0, 1));
        }
        step("getCurrentPosition", () -> BackgroundGeolocation.getInstance(activity, intent).getLocationManager()
                .getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, print("getCurrentPosition")));
        step("addGeofence", () -> BackgroundGeolocation.getInstance(activity, intent).getGeofenceService().addGeofence(
                new JSONObject().put("identifier", "home").put("latitude", 45.5).put("longitude", -73.6)
                        .put("radius", 200).put("notifyOnEntry", true), print("addGeofence")));
        step("sync", () -> LocationSyncQueue.getInstance(activity).syncWithCallback(print("sync")));
        step("stop", () -> BackgroundGeolocation.getInstance(activity, intent).stop());
        System.out.println("done");
    }
}
