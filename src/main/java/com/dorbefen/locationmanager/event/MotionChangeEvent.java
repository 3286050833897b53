/*
 * Immutable bus event holding the new moving state, the Location involved and its JSON form.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import org.json.JSONObject;

public class MotionChangeEvent {
    public final boolean isMoving;
    public final Location location;
    public final JSONObject json;

    public MotionChangeEvent(boolean isMoving, Location location, JSONObject json) {
        this.isMoving = isMoving;
        this.location = location;
        this.json = json;
    }
}
