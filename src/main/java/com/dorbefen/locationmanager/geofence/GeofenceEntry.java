/*
 * Holds one circular geofence definition, built either from explicit arguments or from a JSON
 * object. It converts that definition to a Play services Geofence for registration, or back to
 * JSON for reporting to listeners. toGeofence builds the platform object once and caches it, while
 * toJson reads the public fields on every call, so the two can disagree if fields change after the
 * first conversion.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceEntry {

    /**
     * Cached result of toGeofence; once it is set, later changes to the public fields no longer
     * reach the platform object.
     */
    private Geofence geofence;

    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    public int loiteringDelay;
    public boolean enterTransition = false;
    public boolean exitTransition = false;
    public boolean dwellTransition = false;
    /**
     * Bitmask computed by toGeofence from the three flags; it stays zero until that method runs.
     */
    public int transitionTypes;
    public int reserved;

    public GeofenceEntry(String identifier, double radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.requestId = identifier;
        this.radius = (float) radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enterTransition = notifyOnEntry;
        this.exitTransition = notifyOnExit;
        this.dwellTransition = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
    }
    /**
     * A missing required key or a wrong type throws at that field and is logged. That field and
     * every later one then keep their defaults (null, zero or false). The three transition flags
     * stay false when their keys are absent.
     */
    public GeofenceEntry(JSONObject params)  {
        try {
            this.requestId = params.getString(e.run(d.run("")));
            this.radius = (float) params.getDouble(e.run(d.run("")));
            this.latitude = params.getDouble(e.run(d.run("")));
            this.longitude = params.getDouble(e.run(d.run("")));
            if (params.has(e.run(d.run("")))) {
                this.enterTransition = params.getBoolean(e.run(d.run("")));
            }
            if (params.has(e.run(d.run("")))) {
                this.exitTransition = params.getBoolean(e.run(d.run("")));
            }
            if (params.has(e.run(d.run("")))) {
                this.dwellTransition = params.getBoolean(e.run(d.run("")));
                // The loitering delay is read only when the dwell key is present; otherwise it
                // stays zero.
                if (params.has(e.run(d.run("")))) {
                    this.loiteringDelay = params.getInt(e.run(d.run("")));
                }
            }
        } catch (JSONException e1) {
            TSLog.e(e.run(d.run("")) + e1.getMessage());
            e1.printStackTrace();
        }
    }

    public Geofence toGeofence() {
        if (geofence != null) { return geofence; }

        // Each enabled flag adds its bit, so enter and dwell give 1 | 4 = 5, and no flags give a
        // mask of 0.
        transitionTypes = 0;
        if (enterTransition) { transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;    }
        if (exitTransition)      { transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;      }
        if (dwellTransition)     { transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;     }
        // The geofence never expires on its own; it stays registered until it is removed through
        // the geofencing API.
        this.geofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();

        return geofence;
    }

    /**
     * A JSON error is printed, and the partly filled object is still returned.
     */
    public JSONObject toJson()  {
        JSONObject json  = new JSONObject();
        try {
            json.put(e.run(d.run("")), requestId);
            json.put(e.run(d.run("")), radius);
            json.put(e.run(d.run("")), latitude);
            json.put(e.run(d.run("")), longitude);
            json.put(e.run(d.run("")), enterTransition);
            json.put(e.run(d.run("")), exitTransition);
            json.put(e.run(d.run("")), dwellTransition);
            json.put(e.run(d.run("")), loiteringDelay);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return json;
    }

}
