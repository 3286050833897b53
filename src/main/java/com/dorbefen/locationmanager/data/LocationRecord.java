/*
 * One stored location row holding its store, id, label and parsed JSON, plus a deleted flag that
 * starts false.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location: its row id, its label and its JSON.
 */
public class LocationRecord {
    public final LocationStore store;
    public Integer id;
    public String label;
    public JSONObject json;
    public boolean deleted = false;

    public LocationRecord(LocationStore store, int id, String label, String json) {
        this.store = store;
        this.id = id;
        this.label = label;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON is only logged, leaving json null for callers to handle.
            TSLog.e(e.getMessage());
        }
    }
}
