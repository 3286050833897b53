/*
 * Keeps one shared manager that drives Google Play Services fused-location updates in three modes:
 * continuous tracking, watchPosition and one-shot single-location requests. Updates requested here
 * are sent through PendingIntents to LocationService, and the results arrive as EventBus events
 * handled by the @Subscribe methods. Each handler feeds locations through processLocation, which
 * updates shared state (last location, running median accuracy, odometer, geofence evaluation) and
 * posts the JSON from buildLocationJson on the bus; the JSON may then be persisted on the thread
 * pool. Pending single requests sit in a concurrent map keyed by id until a completing result or a
 * timeout removes them, and a completed motion-change request starts or stops continuous tracking.
 * Requests need a connected GoogleApiClient, and stop() removes updates before it clears the
 * client and the singleton.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.storage.LocationDao;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages fused-location updates, watchPosition updates and single-location requests,
 * and builds the JSON representation of recorded locations.
 **/
public class TSLocationManager {

    /**
     * Shared instance built by getInstance; stop() sets it back to null so the next getInstance
     * call builds a fresh manager.
     */
    private static TSLocationManager instance = null;

    /**
     * Error codes handed to TSCallback.error and LocationErrorEvent; of these, only
     * LOCATION_ERROR_TIMEOUT is used in this class, by onLocationTimeout.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN = 0;
    public static final Integer LOCATION_ERROR_DENIED  = 1;
    public static final Integer LOCATION_ERROR_NETWORK = 2;

    // Custom error codes
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY       = 100;
    public static final Integer LOCATION_ERROR_TRACKING_MODE_DISABLED = 101;
    public static final Integer LOCATION_ERROR_TIMEOUT                = 408;

    /**
     * Sliding window of up to 11 recent accuracies in arrival order; updateMedianAccuracy drops
     * the oldest entry once the window exceeds 11.
     */
    private ArrayList<Float> recentAccuracies = new ArrayList();
    private Float medianAccuracy;

    /**
     * Set from each ActivityRecognitionResult and read by buildLocationJson; while it is null the
     * JSON falls back to a default activity with confidence 100.
     */
    private DetectedActivity mostProbableActivity;

    Context context;
    private GoogleApiClient googleApiClient;

    // Callback passed to #startTracking
    private TSCallback callback;

    /**
     * Non-null exactly while continuous tracking is active: set in startLocationUpdates and
     * cleared in stopLocationUpdates, so isTracking and onConfigChange depend on it.
     */
    private LocationRequest locationRequest;
    /**
     * Also serves as the "already started" marker: startTracking returns early while it is set,
     * and restartLocationUpdates needs it to re-register.
     */
    private PendingIntent updatesIntent;

    /**
     * Filled lazily from the fused provider by getLastLocation and replaced by every location that
     * passes through recordLocation.
     */
    private Location lastLocation;
    /**
     * Last watchPosition update that was accepted; onWatchPositionResult measures the throttle
     * interval from it.
     */
    private Location lastWatchLocation;

    private LocationRequest watchPositionRequest;
    /**
     * Uses PendingIntent request code 4, distinct from code 1 for tracking, so the two update
     * streams do not replace each other's intent.
     */
    private PendingIntent watchPositionIntent;

    /**
     * Most recent provider state, from the first checkLocationProvider call or from
     * onProviderChange; checkLocationProvider reports whatever this event says.
     */
    private LocationProviderChangeEvent providerChangeEvent;

    /**
     * Options passed to startWatchPosition; read by each watch result and cleared by
     * stopWatchPositionUpdates.
     */
    private JSONObject watchPositionExtras;

    private LocationDao locationStore;
    /**
     * Only tested for null by checkLocationProvider, as a marker that the provider has been
     * queried once; onProviderChange does not change it.
     */
    private Boolean providerEnabled;
    /**
     * Running distance total, loaded from Settings at construction and written back to Settings on
     * every change.
     */
    private float odometer;
    // A reference to the previous location.
    private Location odometerReference;
    /**
     * Pending single-location requests keyed by request id; a concurrent map because results,
     * timeouts and cancels arrive on EventBus ASYNC threads.
     */
    private Map singleLocationRequests = new ConcurrentHashMap();

    /**
     * Singleton get instance
     * @param context any context; its application context is kept
     * @param googleApiClient client used for fused-location requests
     * @return the shared instance
     */
    public static TSLocationManager getInstance(Context context, GoogleApiClient googleApiClient) {
        // Only the first call creates the instance; later calls ignore both arguments. The
        // application context is kept so the long-lived singleton holds no Activity.
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext(), googleApiClient);
        }
        return instance;
    }

    public TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context         = context;
        this.googleApiClient = googleApiClient;

        // The DAO and odometer are set up before registering on the bus, so no event handler can
        // run against unset fields.
        locationStore = new LocationDao(context);
        odometer = Settings.getOdometer();

        EventBus eventBus = EventBus.getDefault();
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // the instance is already registered.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    public void stop() {
        // Tracking and watch updates are stopped first, because both stop methods return early
        // once googleApiClient is null.
        stopTracking();
        stopWatchPosition();

        // Each pending single request is finished and removed through the iterator, which is how
        // entries are taken out while walking the map.
        Iterator iterator = singleLocationRequests.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            SingleLocationRequest request = (SingleLocationRequest) mapEntry.getValue();
            request.finish();
            TSLog.i(a.run(b.a("")) + request.id);
            iterator.remove();
        }

        // Clearing the client makes every later request method return null or do nothing until a
        // new instance is created.
        googleApiClient = null;
        instance = null;
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * Create a request for a single location and fire the callback with the current location.
     */
    public SingleLocationRequest getCurrentPosition() {
        // An empty options object leaves all request parameters to the defaults chosen by
        // SingleLocationRequest.
        return requestCurrentPosition(new JSONObject(), null);
    }

    public SingleLocationRequest getCurrentPosition(int action) {
        return requestCurrentPosition(action, null);
    }
    public SingleLocationRequest getCurrentPosition(int action, @Nullable TSCallback callback) {
        return requestCurrentPosition(action, callback);
    }

    /**
     * Reuses the cached location when options allow it. Example: maximumAge 5000 and a fix taken
     * 3000 ms ago give diff 2000, so it is young enough; with a maximum accuracy of 20 and a fix
     * accuracy of 35 it still falls through to a fresh request. Otherwise, or on a JSONException,
     * a fresh request is made.
     */
    public SingleLocationRequest getCachedOrCurrentPosition(JSONObject options, TSCallback callback) {
        Location location = getLastLocation();
        try {
            if (options.has(a.run(b.a(""))) && (location != null)) {
                long maximumAge = options.getLong(a.run(b.a("")));

                long age = System.currentTimeMillis() - location.getTime();
                long diff = maximumAge - age;
                if (diff >= 0) {

                    Integer maximumAccuracy = null;
                    if (options.has(a.run(b.a("")))) {
                        maximumAccuracy = options.getInt(a.run(b.a("")));
                    }

                    // Check against maximumAccuracy.
                    if (maximumAccuracy == null || (location.getAccuracy() <= maximumAccuracy)) {
                        List<Location> locations = new ArrayList<>();
                        locations.add(location);
                        LocationResult.create(locations);

                        // The cached path builds a request that is not put in the map, and it
                        // calls the callback synchronously, so callback must be non-null here;
                        // processLocation is skipped, so no odometer update, broadcast or
                        // persistence happens.
                        SingleLocationRequest request = new SingleLocationRequest(location);
                        JSONObject json = buildLocationJson(location);
                        callback.success(json);

                        return request;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestCurrentPosition(options, callback);
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return requestMotionChangePosition(callback);
    }

    public SingleLocationRequest getMotionChangePosition() {
        return requestMotionChangePosition(null);
    }

    /**
     * Start receiving continuous watchPosition updates.
     */
    public void startWatchPosition(JSONObject extras) {
        requestWatchPositionUpdates(extras);
    }
    public void stopWatchPosition() {
        stopWatchPositionUpdates();
    }

    public void startTracking(TSCallback callback) {
        // A second call while updates are running is ignored, and its callback is not stored.
        if (updatesIntent != null) {
            return;
        }
        this.callback = callback;
        startLocationUpdates();
    }

    public void stopTracking() {
        stopLocationUpdates();
    }
    public Location getOdometerReference() {
        return this.odometerReference;
    }

    public Location getLastLocation() {
        // The fused provider is queried only while nothing is cached; once recordLocation has
        // stored a location, that one is returned instead.
        if (lastLocation == null) {
            try {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (lastLocation != null) {
                    // Gives the fused fix the extras Bundle that processLocation and
                    // recordLocation write into.
                    lastLocation.setExtras(LocationService.buildExtras(context));
                }
            } catch (SecurityException e) {
                TSLog.e(a.run(b.a("")) + e.getMessage());
            }
        }
        return lastLocation;
    }

    public void cancelRequest(SingleLocationRequest request) {
        // Only requests still in the map are finished, so calling this twice, or on a request that
        // already completed or came from the cached path, does nothing.
        if (singleLocationRequests.containsKey(request.id)) {
            request.finish();
            singleLocationRequests.remove(request.id);
        }
    }

    /**
     * ActivityRecognition: When a new activity is detected, record it.
     * @param result the activity recognition result
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognition(ActivityRecognitionResult result) {
        mostProbableActivity = result.getMostProbableActivity();
    }

    /**
     * No thread mode is given, so EventBus uses its default and runs this on the posting thread,
     * including the post made inside checkLocationProvider.
     */
    @Subscribe
    public void onProviderChange(LocationProviderChangeEvent event) {
        providerChangeEvent = event;
        // On a disabled provider the last known location is reported as a provider-change result;
        // with no last location nothing is reported.
        if (!event.isEnabled()) {
            // Report the last known location when the provider becomes unavailable
            Location location = getLastLocation();
            if (location == null) { return; }
            SingleLocationRequest request = new SingleLocationRequest(location);
            request.action = SingleLocationRequest.ACTION_PROVIDER_CHANGE;
            // Zero attempts lets the request count as complete on its first location, so the
            // direct onSingleLocationResult call below finishes it at once.
            request.maxAttempts = 0;
            singleLocationRequests.put(request.id, request);
            // The request is already registered in the map, so the lookup in
            // onSingleLocationResult succeeds; lastLocation is the same object getLastLocation
            // just returned.
            onSingleLocationResult(new SingleLocationResult(request.id, lastLocation));
        }
    }

    /**
     * LocationResult
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult result) {
        // A result can hold several locations when the fused provider batches them; each one is
        // processed in order and all responses are persisted together in one task.
        List<Location> locationList = result.getLocations();
        List<JSONObject> responses = new ArrayList<>();

        for (Location location : locationList) {
            // Check if each update is identical to the previous update.
            if (lastLocation != null) {
                long diff = (location.getTime() - lastLocation.getTime());
                if (((location.getLatitude() == lastLocation.getLatitude()) && (location.getLongitude() == lastLocation.getLongitude())) || (diff < 1000)) {

                }
            }

            BackgroundGeolocation.debugTone(24);
            // When elasticity is enabled, adjust the distance-filter to the current speed.
            if ((locationRequest != null) && (location.getAccuracy() <= Settings.MAXIMUM_LOCATION_ACCURACY) && !Settings.getDisableElasticity() && (Settings.getDistanceFilter() > 0f)) {
                float dfElasticity = Settings.calculateDistanceFilter(location.getSpeed());
                float currentDf = locationRequest.getSmallestDisplacement();
                // The request is re-registered only when the speed-based filter actually differs,
                // so steady speeds do not cause repeated restarts.
                if (dfElasticity != currentDf) {
                    TSLog.d(a.run(b.a("")) + currentDf + a.run(b.a("")) + dfElasticity + a.run(b.a("")));
                    locationRequest.setSmallestDisplacement(dfElasticity);
                    restartLocationUpdates();
                }
            }
            // Processing happens before persistence so the odometer and moving flag written into
            // extras are part of the stored JSON.
            JSONObject response = processLocation(location);
            responses.add(response);
        }
        // Persist the locations on the thread pool.
        BackgroundGeolocation.getThreadPool().execute(new LocationPersistTask(this, responses));
    }

    /**
     * LocationResult (watchPosition)
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onWatchPositionResult(LastLocationEvent event) {
        Location location = event.getLocation();
        TSLog.notice(a.run(b.a("")));
        // Ignore updates arriving too soon after the previous one.
        if (lastWatchLocation != null) {
            // Drops updates that arrive more than 10% early. Example: interval 10000 ms gives a
            // threshold of 10000 - 1000 = 9000 ms, so a gap of 8500 ms is dropped and 9200 ms is
            // accepted.
            long diff = (location.getTime() - lastWatchLocation.getTime());
            long interval = watchPositionRequest.getInterval();
            if ((diff < interval-(long)(interval*0.1))) { // <-- 10% tolerance.
                TSLog.w(a.run(b.a("")) + diff);
                return;
            }
        }
        BackgroundGeolocation.debugTone(24);

        // Check the watchPosition options for a custom persist boolean.
        // If no persist-value provided, use the preference from Settings.
        boolean persist = Settings.getPersist();
        // If all persistence is disabled, never override that.
        if (Settings.getMaxRecordsToPersist() == 0) {
            persist = false;
        }
        try {
            if (this.watchPositionExtras.has(a.run(b.a("")))) {
                persist = this.watchPositionExtras.getBoolean(a.run(b.a("")));
            }
            // Put watchPosition options-hash into the location's Bundle
            location.getExtras().putString(a.run(b.a("")), watchPositionExtras.toString());
        } catch (JSONException e) {
            TSLog.w(a.run(b.a("")) + e.getMessage());
            e.printStackTrace();
        }

        // Each accepted watch update goes through the shared pipeline, so it also moves the
        // odometer, lastLocation and geofence evaluation.
        JSONObject response = processLocation(location);
        if (persist) {
            BackgroundGeolocation.getThreadPool().execute(new LocationPersistTask(this, response));
        }
        // Only accepted updates move this reference, so the throttle always measures from the last
        // delivered watch location.
        this.lastWatchLocation = location;
    }

    /**
     * SingleLocationResult
     * @param result the location received for a single-location request
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request = (SingleLocationRequest) singleLocationRequests.get(result.requestId);
        // A result whose id is no longer in the map (request already completed, cancelled or timed
        // out) is logged and dropped.
        if (request == null) {
            TSLog.e(a.run(b.a("")));
            return;
        }
        request.addLocation(result.location);

        // Until the request reports completion, samples only update state and are broadcast; the
        // callback and persistence wait for the final best location.
        if (!request.isComplete()) {
            BackgroundGeolocation.debugTone(35);

            processLocation(result.location); // <-- always process state, even though we're still waiting for a qualifying sample.

            return;
        }

        // Dismiss the request.
        request.finish();
        singleLocationRequests.remove(result.requestId);

        Location bestLocation = request.getBestLocation();
        Bundle extras = bestLocation.getExtras();

        // The action tags the best location's extras before processLocation, so buildLocationJson
        // can include the tag.
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) {
            extras.putString(a.run(b.a("")), a.run(b.a("")));
        } else if (request.action == SingleLocationRequest.ACTION_GET_CURRENT_POSITION) {
            BackgroundGeolocation.debugTone(24);
            TSLog.notice(a.run(b.a("")));
        } else if (request.action == SingleLocationRequest.ACTION_PROVIDER_CHANGE) {
            BackgroundGeolocation.debugTone(24);
            extras.putString(a.run(b.a("")), a.run(b.a("")));
        }

        JSONObject response = processLocation(bestLocation);

        // A completed motion-change request posts the event, then starts or stops continuous
        // tracking to match the current moving state in Settings.
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) {
            EventBus.getDefault().post(new MotionChangeEvent(Settings.getIsMoving(), bestLocation, response));
            if (Settings.getIsMoving()) {
                BackgroundGeolocation.debugTone(86);
                this.startLocationUpdates();
            } else {
                BackgroundGeolocation.debugTone(97);
                this.stopLocationUpdates();
            }
        }

        if (request.callback != null) {
            request.callback.success(response);
        }

        // Check #bestLocation for a custom persist boolean.
        // If no persist-value provided, use the default preference from Settings.
        boolean persist = Settings.getPersist();
        // If all persistence is disabled, never override that.
        if (Settings.getMaxRecordsToPersist() == 0) {
            persist = false;
        }
        // Same order as for watch updates: the Settings value, false when the record limit is 0,
        // then an explicit value in the location's extras replaces it.
        if (extras.containsKey(a.run(b.a("")))) {
            persist = extras.getBoolean(a.run(b.a("")));
        }
        if (persist) {
            // Persist on the thread pool.
            BackgroundGeolocation.getThreadPool().execute(new LocationPersistTask(this, response));
        }
    }

    /**
     * Location timeout for a single-location request.
     * For a motion-change request while stationary, fall back to the last known location.
     * Otherwise, cancel the request and report a timeout error.
     * @param request {SingleLocationRequest}
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationTimeout(SingleLocationRequest request) {
        TSLog.d(a.run(b.a("")));

        // Only a motion-change request while stationary falls back to the last known location; any
        // other request, or one with no cached location, ends in a timeout error.
        if ((request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) && !Settings.getIsMoving()) {
            Location bestLocation = useCachedLocation();
            // Failed to acquire a good location:  use the last known location.
            if (bestLocation != null) {
                // Add location to #SingleLocationRequest#locations
                request.addLocation(bestLocation);
                // Ensure complete request.
                request.maxAttempts = 0;
                // re-fire #onSingleLocationResult with the last known location
                onSingleLocationResult(new SingleLocationResult(request.id, bestLocation));
                return;
            }
        }

        // Call timeout error and abort.
        this.cancelRequest(request);

        if (request.callback != null) {
            request.callback.error(LOCATION_ERROR_TIMEOUT);
        }
        // The error event is posted even when there is no callback, so bus listeners learn of
        // every timeout.
        EventBus.getDefault().post(new LocationErrorEvent(LOCATION_ERROR_TIMEOUT));
    }

    /**
     * EventBus listener for ConfigChange
     * @param event the config change event
     */
    @Subscribe(threadMode=ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // No active locationRequest to modify; do nothing.
        if (locationRequest == null) {
            // Settings changes are applied only to an active tracking request; a later
            // startLocationUpdates reads the new values from Settings anyway.
            return;
        }
        // Each setting that changed is copied into the live request; settings that did not change
        // keep their current value, including a distance filter adjusted by elasticity.
        if (Settings.changed(a.run(b.a("")))) {
            locationRequest.setPriority(Settings.getDesiredAccuracy());
        }
        if (Settings.changed(a.run(b.a("")))) {
            locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
        }
        if (Settings.changed(a.run(b.a("")))) {
            locationRequest.setInterval(Settings.getLocationUpdateInterval());
        }
        if (Settings.changed(a.run(b.a("")))) {
            locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
        }
        if (Settings.changed(a.run(b.a("")))) {
            locationRequest.setMaxWaitTime(Settings.getDeferTime());
        }
        // Restart the locationUpdates request with the modified values.
        restartLocationUpdates();
    }

    /**
     * Returns the last known location tagged in its extras for a timeout fallback, or null when
     * the fused provider has none.
     */
    private Location useCachedLocation() {
        Location location = getLastLocation();
        if (location != null) {
            TSLog.i(a.run(b.a("")));
            Bundle extras = location.getExtras();
            if (extras == null) { extras = new Bundle(); }
            extras.putString(a.run(b.a("")), a.run(b.a("")));
            return location;
        }
        TSLog.w(a.run(b.a("")));
        return null;
    }

    /**
     * Update plugin state from Location data and build its JSON.
     * @param location the received location
     */
    private JSONObject processLocation(Location location) {
        // Expects the location to carry an extras Bundle; fused fixes from getLastLocation get one
        // through LocationService.buildExtras.
        Bundle extras = location.getExtras();

        // State is recorded first so the odometer value written into extras already includes this
        // location.
        recordLocation(location);

        extras.putBoolean(a.run(b.a("")), Settings.getIsMoving());
        extras.putFloat(a.run(b.a("")), odometer);

        JSONObject locationTSJson = buildLocationJson(location);

        // Broadcast the location JSON
        EventBus eventBus = EventBus.getDefault();
        // Posting the JSON lets any EventBus subscriber for JSONObject receive every processed
        // location, including samples from single requests that are not yet complete.
        eventBus.post(locationTSJson);

        return locationTSJson;
    }

    /**
     * The zero is persisted right away; odometerReference is kept, so the next distance is still
     * measured from the previous reference.
     */
    public void resetOdometer() {
        odometer = 0f;
        Settings.setOdometer(odometer);
    }

    private void updateOdometer(Location location) {
        // Ignore locations without a reference or with poor accuracy.
        if ((odometerReference == null) || (location.getAccuracy() > Settings.MAXIMUM_LOCATION_ACCURACY)) {
            return;
        }
        // Example: a fix 40 m from the reference, within the accuracy limit, raises the odometer
        // by 40 and saves the new total.
        float delta = location.distanceTo(odometerReference);
        odometer += delta;
        Settings.setOdometer(odometer);
        TSLog.i(a.run(b.a("")) + odometer);
    }

    private void recordLocation(Location location) {
        Float accuracy = location.getAccuracy();
        updateMedianAccuracy(accuracy);

        Bundle extras = location.getExtras();
        // Set when the extras carry a type string equal to the compared value; that lets the
        // odometer advance even when Settings says the device is not moving.
        boolean typeMatches = false;
        if (extras.containsKey(a.run(b.a("")))) {
            String typeName = extras.getString(a.run(b.a("")));
            if (typeName != null) {
                typeMatches = typeName.equalsIgnoreCase(a.run(b.a("")));
            }
        }

        // Locations whose extras carry the key tested here skip odometer, geofence and reference
        // updates, but still become lastLocation below.
        if (!extras.containsKey(a.run(b.a("")))) {
            if ((Settings.getIsMoving() || typeMatches)) {
                // Update odometer
                updateOdometer(location);
            }

            // Move the odometer reference only for the first location or one with acceptable accuracy.
            if ((odometerReference == null) || (accuracy <= Settings.MAXIMUM_LOCATION_ACCURACY)) {
                // Let the geofence manager evaluate the new location
                GeofenceManager.getInstance(context, googleApiClient).onLocationChanged(location, Settings.getIsMoving());
                // The reference moves only when the geofence manager is notified, so both use the
                // same accuracy rule: the first location, or one within the limit.
                odometerReference = location;
            }
        }
        lastLocation = location;
    }

    /**
     * Calc a running median accuracy from the last 11 locations.
     * @param accuracy the current location's accuracy
     */
    private void updateMedianAccuracy(float accuracy) {
        // Example: windows of odd size such as 11 take the middle index 5; with four values 5, 8,
        // 10 and 20, middle is 2 and the median is (10 + 8) / 2 = 9.
        recentAccuracies.add(accuracy);
        if (recentAccuracies.size() > 11) {
            recentAccuracies.remove(0);
        }
        ArrayList<Float> sorted = new ArrayList<>(recentAccuracies);
        Collections.sort(sorted, new FloatComparator(this));

        int middle = (sorted.size() / 2);
        if (sorted.size() == 1) {
            medianAccuracy = sorted.get(0);
        } else if ((sorted.size() % 2) > 0) {
            medianAccuracy = sorted.get(middle);
        } else {
            medianAccuracy = (sorted.get(middle) + sorted.get(middle-1)) / 2;
        }
        TSLog.i(a.run(b.a("")) + medianAccuracy);
    }

    private SingleLocationRequest requestCurrentPosition(int action, @Nullable TSCallback callback) {
        // Returns null when the provider is off or the client is missing or disconnected, so
        // callers must expect null.
        if (!checkLocationProvider() || googleApiClient == null || !googleApiClient.isConnected()) {
            return null;
        }
        SingleLocationRequest request = SingleLocationRequest.getCurrentPosition(context, googleApiClient, action, callback);
        // Registering the request lets its results and timeout find it by id in
        // onSingleLocationResult and onLocationTimeout.
        singleLocationRequests.put(request.id, request);
        return request;
    }

    private SingleLocationRequest requestCurrentPosition(JSONObject options, @Nullable TSCallback callback) {
        if (!checkLocationProvider() || googleApiClient == null || !googleApiClient.isConnected()) {
            return null;
        }
        SingleLocationRequest request = SingleLocationRequest.getCurrentPosition(context, googleApiClient, options, callback);
        singleLocationRequests.put(request.id, request);
        return request;
    }

    /**
     * Start continuous location-updates with the configured locationRequest.
     */
    private void startLocationUpdates() {
        // Tracking needs tracking enabled and valid Settings as well as an enabled provider and a
        // connected client; otherwise nothing changes.
        if (!Settings.getEnabled() || !Settings.isValid()) { return; }
        if (!checkLocationProvider() || googleApiClient == null || !googleApiClient.isConnected()) { return; }

        TSLog.notice(a.run(b.a("")));

        // A running request is removed first so only one update stream uses the tracking intent.
        if (updatesIntent != null) { this.stopLocationUpdates(); }

        Intent locationIntent = new Intent(context, LocationService.class);
        locationIntent.setAction(a.run(b.a("")));
        // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
        // delivers updates to LocationService.
        updatesIntent = PendingIntent.getService(context, 1, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // A new request is built from current Settings each time, which discards any elasticity
        // adjustment made to the previous one.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(Settings.getDesiredAccuracy());
        locationRequest.setInterval(Settings.getLocationUpdateInterval());
        locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
        locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
        locationRequest.setMaxWaitTime(Settings.getDeferTime());

        try {
            // If this throws, the intent and request fields stay set, so isTracking still reports
            // true.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, updatesIntent);
        } catch (SecurityException e) {
            TSLog.e(a.run(b.a("")) + e.getMessage());
        }
    }
    /**
     * Removes and re-adds the same intent so that changes made to locationRequest take effect;
     * with no active tracking it only logs.
     */
    private void restartLocationUpdates() {
        if ((locationRequest == null) || (updatesIntent == null)) {
            TSLog.w(a.run(b.a("")));
            return;
        }
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, updatesIntent);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, updatesIntent);
        } catch (SecurityException e) {
            TSLog.e(a.run(b.a("")) + e.getMessage());
        }
    }

    /**
     * WatchPosition.  Request continuous updates at 'interval'
     * @param extras the watchPosition options
     */
    private void requestWatchPositionUpdates(JSONObject extras) {
        // Unlike tracking, watchPosition is not gated on tracking being enabled or on the provider
        // check, only on valid Settings and a connected client.
        if (!Settings.isValid()) {
            return;
        }
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }

        if (this.watchPositionIntent != null) {
            this.stopWatchPositionUpdates();
        }

        TSLog.notice(a.run(b.a("")));

        if (watchPositionIntent != null) {
            stopWatchPositionUpdates();
        }

        this.watchPositionExtras = extras;

        Intent locationIntent = new Intent(context, LocationService.class);
        locationIntent.setAction(a.run(b.a("")));
        watchPositionIntent = PendingIntent.getService(context, 4, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Integer desiredAccuracy = Settings.getDesiredAccuracy();
        long interval = Settings.getLocationUpdateInterval();

        // The watch options may override the interval and accuracy; on a JSONException the values
        // read so far are kept and the request still starts.
        try {
            if (extras.has(a.run(b.a("")))) {
                interval = extras.getLong(a.run(b.a("")));
            }
            if (extras.has(a.run(b.a("")))) {
                desiredAccuracy = Settings.translateDesiredAccuracy(extras.getInt(a.run(b.a(""))));
            }
        } catch (JSONException e) {
            TSLog.e(a.run(b.a("")));
            e.printStackTrace();
        }
        watchPositionRequest = LocationRequest.create();
        watchPositionRequest.setPriority(desiredAccuracy);
        watchPositionRequest.setInterval(interval);
        watchPositionRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
        // With no displacement filter and no max wait time, fixes arrive one by one and are not
        // batched.
        watchPositionRequest.setSmallestDisplacement(0); // <-- deliver updates even while stationary.
        watchPositionRequest.setMaxWaitTime(0);

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, watchPositionRequest, watchPositionIntent);
        } catch (SecurityException e) {
            TSLog.e(a.run(b.a("")) + e.getMessage());
        }
    }

    /**
     * Stop watchPosition, stops receiving updates
     */
    private void stopWatchPositionUpdates() {
        // With no connected client the intent stays set, so a later stop with a connected client
        // can still remove it.
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            TSLog.e(a.run(b.a("")));
            return;
        }
        if (this.watchPositionIntent == null) {
            return;
        }
        this.watchPositionExtras = null;
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, watchPositionIntent);
        watchPositionIntent = null;
    }

    /**
     * Stop location-services updates
     */
    private void stopLocationUpdates() {
        if (googleApiClient == null) {
            TSLog.w(a.run(b.a("")));
            return;
        }
        if (!googleApiClient.isConnected()) {
            TSLog.w(a.run(b.a("")));
            return;
        }
        if (updatesIntent == null) {
            return;
        }

        TSLog.notice(a.run(b.a("")));

        // Clearing locationRequest makes isTracking false and turns onConfigChange into a no-op
        // until tracking starts again.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, updatesIntent);
        updatesIntent = null;
        locationRequest = null;
    }

    private SingleLocationRequest requestMotionChangePosition(@Nullable TSCallback callback) {
        if (!checkLocationProvider() || googleApiClient == null || !googleApiClient.isConnected()) {
            return null;
        }

        // Motion-change requests follow the same guards as current-position requests and are
        // registered the same way.
        SingleLocationRequest request = SingleLocationRequest.getMotionChangePosition(context, googleApiClient, callback);
        singleLocationRequests.put(request.id, request);
        return request;
    }

    /**
     * Is locationService currently being tracked.
     * @return {Boolean}
     */
    public Boolean isTracking() {
        // Tracking is derived from the active request, not from the intent or from Settings.
        return locationRequest != null;
    }

    public Boolean checkLocationProvider() {
        // Only the first call queries the system LocationManager; later calls return the state of
        // the latest provider event.
        if (providerEnabled == null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(a.run(b.a("")));
            providerChangeEvent = new LocationProviderChangeEvent(locationManager);
            providerEnabled = providerChangeEvent.isEnabled();
            // Posting this also delivers it to this instance's onProviderChange, which on a
            // disabled provider reports the last known location.
            EventBus.getDefault().post(providerChangeEvent);
        }
        return providerChangeEvent.isEnabled();
    }

    public JSONObject buildLocationJson(Location location) {
        Bundle extras = location.getExtras();
        // Tolerates a location without extras by reading from an empty Bundle, so every optional
        // section is simply left out.
        if (extras == null) { extras = new Bundle(); }

        JSONObject json = new JSONObject();
        JSONObject coords   = new JSONObject();
        JSONObject activity = new JSONObject();

        try {
            String typeName = null;
            if (extras.containsKey(a.run(b.a("")))) {
                json.put(a.run(b.a("")), true);
            }

            coords.put(a.run(b.a("")), location.getLatitude());
            coords.put(a.run(b.a("")), location.getLongitude());

            coords.put(a.run(b.a("")), location.getAccuracy());
            // Missing speed, bearing or altitude are written as -1.0 rather than omitted.
            coords.put(a.run(b.a("")), location.hasSpeed() ? location.getSpeed() : -1.0);
            coords.put(a.run(b.a("")), location.hasBearing() ? location.getBearing() : -1.0);
            coords.put(a.run(b.a("")), location.hasAltitude() ? location.getAltitude() : -1.0);

            if (mostProbableActivity != null) {
                activity.put(a.run(b.a("")), getActivityTypeName(mostProbableActivity.getType()));
                activity.put(a.run(b.a("")), mostProbableActivity.getConfidence());
            } else {
                activity.put(a.run(b.a("")), a.run(b.a("")));
                activity.put(a.run(b.a("")), 100);
            }
            json.put(a.run(b.a("")), activity);

            // typeName starts null and is overwritten by each later branch whose key is present,
            // so the last matching branch decides the value written below.
            if (extras.containsKey(a.run(b.a("")))) {
                typeName = extras.getString(a.run(b.a("")));
                if (typeName.equalsIgnoreCase(a.run(b.a(""))) && (providerChangeEvent != null)) {
                    json.put(a.run(b.a("")), providerChangeEvent.toJson());
                }
            }
            if (extras.containsKey(a.run(b.a("")))) {
                json.put(a.run(b.a("")), extras.getFloat(a.run(b.a(""))));
            }

            if (extras.containsKey(a.run(b.a("")))) {
                JSONObject statusJson = new JSONObject();
                statusJson.put(a.run(b.a("")), extras.getBoolean(a.run(b.a(""))));
                statusJson.put(a.run(b.a("")), extras.getFloat(a.run(b.a(""))));
                json.put(a.run(b.a("")), statusJson);
            }

            if (extras.containsKey(a.run(b.a("")))) {
                JSONObject detailsJson = new JSONObject();
                detailsJson.put(a.run(b.a("")), extras.getString(a.run(b.a(""))));
                detailsJson.put(a.run(b.a("")), extras.getString(a.run(b.a(""))));
                json.put(a.run(b.a("")), detailsJson);
                typeName = a.run(b.a(""));
            }

            JSONObject extrasJson = null;
            // Extras attached to the location as a JSON string.
            if (extras.containsKey(a.run(b.a("")))) {
                // The stored string is parsed as JSON; a parse failure goes to the catch block and
                // returns the fields filled so far.
                JSONObject hash = new JSONObject(extras.getString(a.run(b.a(""))));
                if (hash.has(a.run(b.a("")))) {
                    extrasJson = hash.getJSONObject(a.run(b.a("")));
                }
            }

            // Settings extras are copied first and per-location extras second, so on a key
            // collision the per-location value wins.
            JSONObject combinedExtras = new JSONObject();
            List<JSONObject> extrasList = new ArrayList<>();
            if (Settings.has(a.run(b.a("")))) {
                extrasList.add(Settings.getExtras());
            }
            if (extrasJson != null) {
                extrasList.add(extrasJson);
            }
            if (!extrasList.isEmpty()) {
                for (JSONObject hash : extrasList) {
                    Iterator iterator = hash.keys();
                    while (iterator.hasNext()) {
                        String key = (String)iterator.next();
                        combinedExtras.put(key, hash.get(key));
                    }
                }
                json.put(a.run(b.a("")), combinedExtras);
            }

            if (extras.containsKey(a.run(b.a("")))) {
                json.put(a.run(b.a("")), true);
                typeName = a.run(b.a(""));
            }

            json.put(a.run(b.a("")), typeName);

            json.put(a.run(b.a("")), extras.getBoolean(a.run(b.a(""))));
            // A stored id is used when present; otherwise a random UUID is generated, giving a
            // different id on every call for the same location.
            json.put(a.run(b.a("")), extras.getString(a.run(b.a("")), String.valueOf(UUID.randomUUID())));

            json.put(a.run(b.a("")), coords);
            json.put(a.run(b.a("")), Settings.formatDate(location.getTime()));
        } catch (JSONException e) {
            TSLog.e(a.run(b.a("")));
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Maps the DetectedActivity constants to names; codes not listed in the switch get the
     * fallback name.
     */
    public String getActivityTypeName(int detectedActivity) {
        switch(detectedActivity) {
            case DetectedActivity.IN_VEHICLE:   return a.run(b.a(""));

            case DetectedActivity.ON_BICYCLE:   return a.run(b.a(""));

            case DetectedActivity.ON_FOOT:      return a.run(b.a(""));

            case DetectedActivity.STILL:        return a.run(b.a(""));

            case DetectedActivity.UNKNOWN:      return a.run(b.a(""));

            case DetectedActivity.TILTING:      return a.run(b.a(""));

            case DetectedActivity.WALKING:      return a.run(b.a(""));

            case DetectedActivity.RUNNING:      return a.run(b.a(""));
        }
        return a.run(b.a(""));
    }

    /**
     * Logs the code and posts a LocationErrorEvent for bus listeners; no callback is called.
     */
    private void notifyError(Integer errorCode) {
        TSLog.section(a.run(b.a("")) + errorCode);
        // Post the error event
        LocationErrorEvent event = new LocationErrorEvent(errorCode);
        EventBus.getDefault().post(event);
    }
}
