/*
 * Central singleton tying the library together. getInstance builds it once; the constructor loads
 * settings, builds the Play Services client and the location, sync and geofence managers,
 * registers the hub on the EventBus and connects the client last. Start, stop and config work goes
 * to a shared cached thread pool, and a pace change is posted as a ChangePaceTask on the bus. Bus
 * subscribers persist geofence transitions and relaunch the app on new locations. Activity
 * lifecycle callbacks track whether the main activity still lives, which gates the relaunch.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.LocationSyncQueue;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.a;
import com.dorbefen.locationmanager.location.b;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.storage.LocationDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The library's hub: loads the settings, owns the Play Services client, the location, geofence and
 * sync managers, and runs the start, stop, config and change-pace tasks.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks, Application.ActivityLifecycleCallbacks {
    /**
     * Process-wide singletons, each created lazily inside a synchronized static method.
     */
    private static BackgroundGeolocation instance = null;
    private static ExecutorService threadPool = null;
    private static LocationDao locationDao = null;
    private static ToneGenerator toneGenerator = null;

    final Context context;
    Intent intent;
    /**
     * True when the launch intent carries the location extra that onLocationChange puts into its
     * relaunch intent.
     */
    boolean launchedFromLocation;
    GoogleApiClient googleApiClient;
    Intent serviceIntent;
    ServiceStartTask serviceStartTask;
    GeofenceManager geofenceManager;
    TSLocationManager locationManager;
    LocationSyncQueue syncManager;

    /**
     * Set by getInstance whenever it is given an Activity, and cleared when that activity is
     * destroyed.
     */
    private Activity mainActivity;
    /**
     * Non-null exactly while activity updates requested here are active; applyConfigChange relies
     * on it.
     */
    private PendingIntent activityUpdatesIntent;

    /** Posted by the service to change the motion state; answered through its callback. */
    public static class ChangePaceTask {
        private final boolean moving;
        private final TSCallback callback;

        public ChangePaceTask(boolean moving, TSCallback callback) {
            this.moving = moving;
            this.callback = callback;
        }

        public TSCallback getCallback() {
            return callback;
        }

        public boolean isMoving() {
            return moving;
        }
    }

    /** Posted when the app's main activity is destroyed. */
    public static class ActivityDestroyed {
    }

    /**
     * The first call's context and intent build the hub, and later intents are ignored. Any later
     * Activity context replaces the remembered main activity, so the newest activity passed in
     * wins.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context, intent);
        }
        if (context instanceof Activity) {
            instance.mainActivity = (Activity) context;
        }
        return instance;
    }

    private BackgroundGeolocation(Context context, Intent intent) {
        // Kept as the application context, which the next lines cast to Application to register
        // lifecycle callbacks.
        this.context = context.getApplicationContext();
        this.intent = (intent != null) ? intent : new Intent();
        this.launchedFromLocation = this.intent.hasExtra(ConfigChangeTask.decode(StringPool.get("")));
        Settings.load(PreferenceManager.getDefaultSharedPreferences(this.context));
        ((Application) this.context).registerActivityLifecycleCallbacks(this);

        googleApiClient = new GoogleApiClient.Builder(this.context).addConnectionCallbacks(this).build();
        locationManager = TSLocationManager.getInstance(this.context, googleApiClient);
        syncManager = LocationSyncQueue.getInstance(this.context);
        geofenceManager = GeofenceManager.getInstance(this.context, googleApiClient);
        EventBus.getDefault().register(this);
        // Connecting last means the hub is already on the bus and every manager exists when
        // onConnected posts its event.
        googleApiClient.connect();
    }

    public static synchronized LocationDao getLocationDAO(Context context) {
        if (locationDao == null) {
            locationDao = new LocationDao(context.getApplicationContext());
        }
        return locationDao;
    }

    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            // A cached pool runs each task on an idle or new thread, so config, start and stop
            // tasks can run concurrently and in no set order.
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    /** Plays a ToneGenerator tone while debug is on. */
    public static synchronized void debugTone(int tone) {
        if (!Settings.getDebug()) {
            return;
        }
        if (toneGenerator == null) {
            // Created only once debug is on, on the notification stream at full volume; each tone
            // lasts 1000 ms.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneGenerator.startTone(tone, 1000);
    }

    public void setConfig(JSONObject config, TSCallback callback) {
        getThreadPool().execute(new ConfigChangeTask(this, config, callback));
    }

    public void start(TSCallback callback) {
        // Only the newest start task is kept; the previous one is cancelled before it is replaced.
        if (serviceStartTask != null) {
            serviceStartTask.cancel();
        }
        serviceStartTask = new ServiceStartTask(this, callback);
        getThreadPool().execute(serviceStartTask);
    }

    public void stop() {
        // A pending start is cancelled and forgotten before the stop task is queued.
        if (serviceStartTask != null) {
            serviceStartTask.cancel();
            serviceStartTask = null;
        }
        getThreadPool().execute(new ServiceStopTask(this));
    }

    public void changePace(boolean moving, TSCallback callback) {
        // Goes through the bus rather than a direct call; whichever subscriber handles
        // ChangePaceTask answers the callback.
        EventBus.getDefault().post(new ChangePaceTask(moving, callback));
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Announces the connection on the bus to any subscriber of
        // GooglePlayServicesConnectedEvent.
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Each recorded location.  With forceReloadOnLocationChange, a location recorded while the main
     * activity is gone relaunches the app with the location, which start() hands back here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationChange(JSONObject location) {
        // ASYNC mode runs this on a bus background thread. The relaunch happens only when the
        // setting is on and no main activity is alive.
        if (Settings.getForceReloadOnLocationChange() && !isMainActivityActive()) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // There is no launch intent when the package has no launcher activity; then nothing is
            // started.
            if (launch != null) {
                // Starting an activity from a non-activity context needs a new task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The location JSON travels as a string extra, the same extra whose presence sets
                // launchedFromLocation.
                launch.putExtra(ConfigChangeTask.decode(StringPool.get("")), location.toString());
                context.startActivity(launch);
            }
        }
    }

    /** A geofence transition: each triggering geofence is recorded as a location carrying it. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGeofencingEvent(GeofencingEvent event) {
        // One record per triggering geofence, each built on a fresh copy of the triggering
        // location.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            Location location = new Location(event.getTriggeringLocation());
            Bundle extras = (location.getExtras() != null) ? location.getExtras() : new Bundle();
            extras.putString(a.run(b.a("")), geofence.getRequestId());
            // The transition type is stored as its int in string form; for example, an enter
            // transition of 1 becomes "1".
            extras.putString(a.run(b.a("")), String.valueOf(event.getGeofenceTransition()));
            location.setExtras(extras);
            JSONObject json = locationManager.buildLocationJson(location);
            // Persisted before posting, capped by the max-records setting.
            getLocationDAO(context).insertLocation(json, Settings.getMaxRecordsToPersist());
            // Posting a JSONObject also reaches this hub's own onLocationChange, so a geofence
            // record can relaunch the app too.
            EventBus.getDefault().post(json);
        }
    }

    /** Re-requests activity updates when their interval changes. */
    void applyConfigChange() {
        // Only re-requests when updates are already active, so a config change never starts them
        // while stopped.
        if (activityUpdatesIntent != null) {
            requestActivityUpdates();
        }
    }

    public void requestActivityUpdates() {
        // Does nothing while the client is disconnected; activityUpdatesIntent then stays as it
        // was.
        if (!googleApiClient.isConnected()) {
            return;
        }
        Intent updates = new Intent(context, LocationService.class);
        // Request code 5 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated requests
        // replace earlier ones; results arrive in LocationService's activity-recognition branch.
        activityUpdatesIntent = PendingIntent.getService(context, 5, updates, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, Settings.getActivityRecognitionInterval(), activityUpdatesIntent);
    }

    public void removeActivityUpdates() {
        if (activityUpdatesIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityUpdatesIntent);
            // Cleared so that applyConfigChange will not re-request updates.
            activityUpdatesIntent = null;
        }
    }

    /** The tracking service is gone: location updates stop with it. */
    public void onDestroyService() {
        locationManager.stopTracking();
        serviceIntent = null;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public GeofenceManager getGeofenceService() {
        return geofenceManager;
    }

    public TSLocationManager getLocationManager() {
        return locationManager;
    }

    public boolean isMainActivityActive() {
        // Also false for an activity that is still referenced but already destroyed.
        return (mainActivity != null) && !mainActivity.isDestroyed();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The destruction of other activities is ignored.
        if (activity == mainActivity) {
            mainActivity = null;
            EventBus.getDefault().post(new ActivityDestroyed());
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
