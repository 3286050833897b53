/*
 * Snapshot of the GPS and network provider states, taken once in the constructor; later provider
 * changes are not reflected in it.
 */
package com.dorbefen.locationmanager.event;

import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the location providers, read from a LocationManager.
 */
public class LocationProviderChangeEvent {
    private final boolean gpsEnabled;
    private final boolean networkEnabled;

    public LocationProviderChangeEvent(LocationManager locationManager) {
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isEnabled() {
        // Enabled when either provider is on: GPS off with network on gives true.
        return gpsEnabled || networkEnabled;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public JSONObject toJson() {
        // Uses the keys enabled, gps and network; on a JSONException the partly filled object is
        // still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", isEnabled());
            json.put("gps", gpsEnabled);
            json.put("network", networkEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
