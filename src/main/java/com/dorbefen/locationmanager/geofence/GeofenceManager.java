/*
 * Keeps only the stored geofences near the device registered with Play services geofencing,
 * swapping the registered set as the device moves and telling listeners what was added or removed.
 * Fixes enter through onLocationChanged. When the moving, staleness or first-fix rules fire,
 * onLocationUpdate queries GeofenceDatabase around the position, diffs the result against
 * registeredIds, unregisters and registers the difference, and posts one event to every callback.
 * The add and remove methods change the database directly and schedule a debounced refresh, which
 * reloads the stored count and reruns the diff at lastLocation. Nothing is registered until start
 * is called, and stop or destroy unregisters everything.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.storage.GeofenceDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    private static String TAG = e.run(d.run(""));
    /**
     * Single shared instance handed out by getInstance; destroy resets it so the next call builds
     * a new manager.
     */
    private static GeofenceManager instance = null;
    private GoogleApiClient apiClient;

    private Context context;

    /**
     * At most this many nearby geofences are fetched and registered per evaluation.
     */
    private static int queryLimit = 100;
    private static long defaultDistance = 1000;

    /**
     * A fix counts as stale when at least this long (30 s) separates its time from the time of the
     * last evaluated fix.
     */
    long locationStaleMillis;
    private long debounceMillis;
    /**
     * Stored geofence total. Zero stops evaluation in onLocationChanged; a nonzero value lets an
     * unchanged evaluation skip listener notification.
     */
    private int geofenceCount;
    private double distance;

    private boolean moving;
    private boolean active;

    private PendingIntent geofencePendingIntent;

    private String geofenceId;
    private ArrayList entries = new ArrayList();
    /**
     * Request ids this manager has registered with the platform; the diff in onLocationUpdate
     * keeps this list in step with what it adds and removes.
     */
    private List registeredIds;
    private List callbacks = new ArrayList();

    private Location lastLocation;
    /**
     * Time of the last fix that was actually evaluated, not merely received.
     */
    private Long lastLocationTime;
    private boolean firstUpdateDone;
    /**
     * Pending debounced refresh, shared by scheduleFlush and refresh so that only one is queued at
     * a time.
     */
    private Runnable delayedUpdate;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * manager.
     */
    Handler handler;

    /**
     * Keeps the application context so the singleton does not hold an Activity. Later calls ignore
     * their arguments and return the existing instance.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), apiClient);
        }
        return instance;
    }

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
        this.handler = new Handler();
        this.locationStaleMillis = 30000;
        this.debounceMillis = 250;
        this.distance = defaultDistance;
        this.moving = false;
        this.active = false;
        this.firstUpdateDone = false;

        // The stored count is read once here and afterwards only by refresh.
        this.geofenceCount = GeofenceDatabase.getInstance(context).count();
        this.registeredIds = new ArrayList<>();
    }

    public void start() {
        this.active = true;
        // Clearing the ids makes the next evaluation treat every nearby geofence as new.
        this.registeredIds.clear();
    }

    public void stop() {
        this.active = false;
        this.lastLocation = null;
        this.lastLocationTime = null;
        // stop also clears the last location, so refresh does nothing until a new fix arrives.
        this.removeAll();
    }

    /**
     * Only callbacks for one event name are kept; any other name is ignored without error.
     */
    public void addListener(String event, TSCallback callback) {
        if (event.equalsIgnoreCase(e.run(d.run("")))) {
            callbacks.add(callback);
        }
    }

    public void onLocationChanged(Location location, boolean isMoving) {
        // While inactive, or with no stored geofences, the fix is only remembered so that refresh
        // or setProximityRadius can evaluate it later.
        if (!active || (geofenceCount == 0)) {
            this.lastLocation = location;
            return;
        }
        boolean movingChanged = isMoving != moving;
        // Stale when no fix has been evaluated yet or the gap reaches locationStaleMillis. A last
        // evaluation at 10000 ms and a new fix at 35000 ms give 25000 < 30000, not stale; a new
        // fix at 45000 ms gives 35000, which is stale.
        boolean isStale = !(this.lastLocationTime != null && ((location.getTime() - this.lastLocationTime) < locationStaleMillis));

        this.moving = isMoving;

        // While moving, the fix is evaluated when the moving state changed or the last evaluation
        // is stale. A stationary device is evaluated only when no earlier fix is known, so
        // stopping does not trigger a new query.
        if (isMoving && (movingChanged || isStale)) {
            onLocationUpdate(location);
        }  else if (lastLocation == null) {
            onLocationUpdate(location);
        }
        lastLocation = location;
    }

    /**
     * Adjusts proximity-monitoring distance
     */
    public void setProximityRadius(long distance) {
        // Re-evaluates at once around the last fix, so the new distance takes effect without
        // waiting for movement.
        this.distance = distance;
        if (lastLocation != null) {
            onLocationUpdate(lastLocation);
        }
    }

    private void onLocationUpdate(Location location) {
        if (!active) {
            TSLog.w(e.run(d.run("")));
            return;
        }
        if (location == null) {
            TSLog.w(e.run(d.run("")));
            return;
        }
        // Recorded before the query, so the staleness check measures from this evaluation.
        lastLocationTime = location.getTime();

        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        List<GeofenceEntry> results  = db.findNearby(location.getLatitude(), location.getLongitude(), distance, queryLimit);
        List<String> removals = new ArrayList<>();
        HashMap<String, GeofenceEntry> map = new HashMap<>();

        TSLog.box(e.run(d.run("")));
        TSLog.boxRow(e.run(d.run("")) + distance + e.run(d.run("")) + results.size() + e.run(d.run("")) + geofenceCount);

        // Indexing by request id lets each registered id be matched against the query with one
        // lookup.
        for (GeofenceEntry entry: results) {
            map.put(entry.requestId, entry);
        }

        List<GeofenceEntry> additions = new ArrayList<>();
        // On the first update, report all results as additions instead of just removals.
        if (!firstUpdateDone) {
            for (GeofenceEntry entry: results) {
                additions.add(entry);
            }
        }
        // A registered id that is still nearby is taken out of results so it is not added again;
        // an id no longer nearby is queued for removal. Registered {A, B} and nearby {B, C} remove
        // A, keep B and leave C to register.
        for (String requestId : (List<String>) registeredIds) {
            if (map.containsKey(requestId)) {
                results.remove(map.get(requestId));
                TSLog.boxRow(e.run(d.run("")) + requestId);
                continue;
            }
            removals.add(requestId);
        }
        if (removals.size() > 0) {
            // Unregisters by id list; the local ids are dropped right after, without waiting for
            // the result.
            LocationServices.GeofencingApi.removeGeofences(apiClient, removals);
            for (String requestId : removals) {
                TSLog.boxRow(e.run(d.run("")) + requestId + e.run(d.run("")));
                registeredIds.remove(requestId);
            }
        }

        // Only geofences not yet registered remain in results at this point.
        if (results.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER makes the platform fire an enter transition at once for
            // geofences the device is already inside.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            for (GeofenceEntry entry: results) {
                // After the first update, additions hold only the newly registered geofences; on
                // the first update they already hold every result.
                if (firstUpdateDone) {
                    additions.add(entry);
                }
                registeredIds.add(entry.requestId);
                TSLog.boxRow(e.run(d.run("")) + entry.requestId);
                builder.addGeofence(entry.toGeofence());
            }
            GeofencingRequest geofencingRequest = builder.build();
            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
            // which removeAll later uses to unregister everything in one call.
            geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // addGeofences throws SecurityException when the app lacks location permission;
                // here it is only logged.
                LocationServices.GeofencingApi.addGeofences(apiClient, geofencingRequest, geofencePendingIntent);
            } catch (SecurityException e1) {
                TSLog.e(e.run(d.run("")) + e1.getMessage());
            }
        }
        firstUpdateDone = true;

        // Nothing was added or removed while geofences exist: listeners are not notified.
        if (((removals.size() + additions.size()) == 0) && (geofenceCount > 0)) {
            return;
        }

        // Notify listeners of the additions and removals.
        if (callbacks.size() > 0) {
            // This point is also reached when no geofences are stored, so listeners then get an
            // event even if both lists are empty.
            JSONArray additionsArray = new JSONArray();
            JSONArray removalsArray = new JSONArray();
            JSONObject geofenceEvent = new JSONObject();
            try {
                for(String requestId: removals) {
                    removalsArray.put(requestId);
                }
                for (GeofenceEntry entry : additions) {
                    additionsArray.put(entry.toJson());
                }

                geofenceEvent.put(e.run(d.run("")), additionsArray);
                geofenceEvent.put(e.run(d.run("")), removalsArray);

                // The same event object goes to every callback, in the order the callbacks were
                // added.
                for (TSCallback callback : (List<TSCallback>) callbacks) {
                    callback.success(geofenceEvent);
                }
            } catch (JSONException e1) {
                TSLog.e(e.run(d.run("")) + e1.getMessage());
            }
        }
    }

    /**
     * The flush is posted with a delay of debounceMillis, so it normally runs after the insert
     * below. If the key is missing, the identifier stays empty and the insert is still attempted.
     */
    public void addGeofence(JSONObject params, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        scheduleFlush();
        String identifier = "";
        try {
            identifier = params.getString(e.run(d.run("")));
        } catch (JSONException e1) {
            TSLog.e(e1.getMessage());
        }
        if (db.insert(params)) {
            callback.success(identifier);
        } else {
            callback.error(e.run(d.run("")) + identifier);
        }
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        int result = db.insertAll(geofences);
        scheduleFlush();
        // Success only means insertAll reported at least one inserted row, so a partial insert
        // still counts as success.
        if (result > 0) {
            callback.success(true);
        } else {
            callback.error(e.run(d.run("")));
        }
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        if (db.removeByIdentifier(identifier)) {
            callback.success(identifier);
        } else {
            callback.error(e.run(d.run("")) + identifier + e.run(d.run("")));
        }
        // The refresh is scheduled whether or not the removal succeeded.
        scheduleFlush();
    }
    public void removeGeofences(JSONArray identifiers, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        // An empty array removes every stored geofence.
        if (identifiers.length() == 0) {
            db.removeAll(); callback.success(true);
        } else {
            // An error on one element stops the loop. Identifiers removed before it stay removed,
            // and the callback receives the error.
            try {
                for (int i=0;i<identifiers.length();i++) {
                    db.removeByIdentifier(identifiers.getString(i));
                }
                callback.success(true);
            } catch (Exception e1) {
                TSLog.e(e.run(d.run("")) + e1.getMessage());
                callback.error(e1.getMessage());
                e1.printStackTrace();
            }
        }
        scheduleFlush();
    }

    /**
     * Always clears the local ids. It unregisters from the platform only when a PendingIntent
     * exists and the client is connected; otherwise the platform registrations are left as they
     * are.
     */
    private void removeAll()
    {
        registeredIds.clear();
        if (geofencePendingIntent != null && ((apiClient != null) && (apiClient.isConnected()))) {
            TSLog.i(e.run(d.run("")));
            LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent);
            // Dropping the intent makes later calls skip the platform removal until new geofences
            // are registered.
            geofencePendingIntent = null;
        }
    }

    /**
     * Each call cancels the pending refresh and reposts it, so calls less than 250 ms apart
     * collapse into one refresh after the last of them.
     */
    private void scheduleFlush() {
        if (delayedUpdate != null) {
            handler.removeCallbacks(delayedUpdate);
        } else {
            delayedUpdate = new Runnable() {
                public void run() {
                    refresh();
                }
            };
        }
        handler.postDelayed(delayedUpdate, debounceMillis);
    }

    /**
     * It can also be called directly; it cancels any pending debounced run so the work is not done
     * twice.
     */
    final void refresh() {
        if (delayedUpdate != null) {
            handler.removeCallbacks(delayedUpdate);
            delayedUpdate = null;
        }
        // Reload the stored geofence count and re-evaluate against the last known location.
        geofenceCount = GeofenceDatabase.getInstance(context).count();
        // Skipped after stop, because stop clears both active and lastLocation.
        if (active && lastLocation != null) {
            onLocationUpdate(lastLocation);
        }
    }

    public String describe() {
        String result = "";
        for (String identifier: (ArrayList<String>) entries) {
            result += identifier + e.run(d.run(""));
        }
        return result;
    }

    /**
     * After destroy this manager has no client, and getInstance creates a fresh manager.
     */
    public void destroy() {
        this.stop();
        apiClient = null;
        instance = null;
    }
}
