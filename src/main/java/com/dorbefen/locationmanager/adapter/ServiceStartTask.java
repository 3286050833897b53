/*
 * Starts location tracking once Google Play services are connected and reports the outcome through
 * a callback. run() registers the task on the default EventBus, then either starts at once or
 * waits for a GooglePlayServicesConnectedEvent. startGeolocationService() starts the geofence
 * manager and builds the service intent. It then either launches the service and waits for
 * StartedEvent or SettingsFailureEvent, or, if the service already runs, starts tracking and
 * succeeds at once. Each success or failure path unregisters from the bus and clears
 * geolocation.serviceStartTask.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

class ServiceStartTask implements Runnable {
    final BackgroundGeolocation geolocation;
    /**
     * Set only by cancel(); startGeolocationService and onStarted check it first.
     */
    private Boolean cancelled;
    private TSCallback callback;

    public ServiceStartTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.cancelled = false;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Start the service.
        EventBus.getDefault().register(this);
        // The task registers before this check, so a connect event that arrives while it waits is
        // still delivered.
        if ((geolocation.googleApiClient != null) && geolocation.googleApiClient.isConnected()) {
            startGeolocationService();
        } else {
            TSLog.i(ConfigChangeTask.decode(StringPool.get("")));
        }

    }
    public void cancel() {
        this.unregisterFromBus();
        // No bus events reach the task after unregistering; the flag makes a later direct call to
        // startGeolocationService or onStarted do nothing.
        this.cancelled = true;
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent connectedEvent) {
        this.startGeolocationService();
    }
    @Subscribe
    public void onStarted(StartedEvent event) {
        if (cancelled) { return; }

        TSLog.i(ConfigChangeTask.decode(StringPool.get("")));
        this.unregisterFromBus();

        callback.success(Settings.getState());
        // Clears the adapter's reference to this finished task.
        geolocation.serviceStartTask = null;
    }
    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        this.unregisterFromBus();

        // The failure message is shown as a toast and is also passed to callback.error.
        Toast.makeText(geolocation.context, ConfigChangeTask.decode(StringPool.get("")) + event.message, Toast.LENGTH_LONG).show();
        callback.error(ConfigChangeTask.decode(StringPool.get(""))+ event.message);
        geolocation.serviceStartTask = null;

    }

    private void startGeolocationService() {
        // Start the service.
        if (cancelled) { return; }

        // The radius is set before start() so the manager begins with the current setting.
        geolocation.geofenceManager.setProximityRadius(Settings.getGeofenceProximityRadius());
        geolocation.geofenceManager.start();

        Boolean enabled  = Settings.getEnabled();
        Log.i(ConfigChangeTask.decode(StringPool.get("")), ConfigChangeTask.decode(StringPool.get("")) + enabled + ConfigChangeTask.decode(StringPool.get(""))+true);

        geolocation.serviceIntent = new Intent(geolocation.context, BackgroundGeolocationService.class);
        geolocation.serviceIntent.putExtra(ConfigChangeTask.decode(StringPool.get("")), ConfigChangeTask.decode(StringPool.get("")));
        // If launched with a location in the intent, pass it on.
        if (geolocation.launchedFromLocation && geolocation.intent.hasExtra(ConfigChangeTask.decode(StringPool.get("")))) {
            try {
                JSONObject location = new JSONObject(geolocation.intent.getStringExtra(ConfigChangeTask.decode(StringPool.get(""))));
                // A location carried by the launching intent is handed to the adapter before the
                // service starts.
                geolocation.onLocationChange(location);
            } catch (JSONException e) {
                TSLog.e(e.getMessage());
            }
        }

        // When the service is not running, the task stays registered until StartedEvent or
        // SettingsFailureEvent arrives.
        if (!BackgroundGeolocationService.isRunning()) {
            geolocation.context.startService(geolocation.serviceIntent);
        } else {
            this.unregisterFromBus();
            // Service is already running.  Make sure our location client is already running then.
            geolocation.locationManager.startTracking(callback);
            callback.success(Settings.getState());
            geolocation.serviceStartTask = null;
        }
    }

    private void unregisterFromBus() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }
}
