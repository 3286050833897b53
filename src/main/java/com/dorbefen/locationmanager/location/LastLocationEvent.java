/*
 * Immutable holder of one Location, which LocationService posts with a result's last location.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A watchPosition update.
 */
public class LastLocationEvent {
    private final Location location;

    public LastLocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
