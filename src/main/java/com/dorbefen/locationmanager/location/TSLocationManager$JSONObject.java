package com.dorbefen.locationmanager.location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location's JSON, built by its manager.
 */
public class TSLocationManager$JSONObject extends JSONObject {
    final TSLocationManager manager;

    public TSLocationManager$JSONObject(TSLocationManager manager) {
        this.manager = manager;
    }

    public TSLocationManager$JSONObject(TSLocationManager manager, String json) throws JSONException {
        super(json);
        this.manager = manager;
    }
}
