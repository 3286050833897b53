/*
 * Bus event carrying a location error code, which may be null.
 */
package com.dorbefen.locationmanager.event;

public class LocationErrorEvent {
    public final Integer errorCode;

    public LocationErrorEvent(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
