// Stand-in for Play Services' Geofence and its Builder: a circular region with its transitions.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    String requestId;
    double latitude;
    double longitude;
    float radius;
    int transitionTypes;

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) { geofence.requestId = requestId; return this; }
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }
        public Builder setExpirationDuration(long millis) { return this; }
        public Builder setTransitionTypes(int types) { geofence.transitionTypes = types; return this; }
        public Builder setLoiteringDelay(int millis) { return this; }
        /**
         * build checks nothing here; the real one throws when request id, region or transitions
         * are unset.
         */
        public Geofence build() { return geofence; }
    }
}
