/*
 * Pairs the request id that LocationService parses from an action suffix with that delivery's last
 * location.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location delivered for one single-location request.
 */
public class SingleLocationResult {
    public final int requestId;
    public final Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }
}
