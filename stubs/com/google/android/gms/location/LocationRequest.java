// Stand-in for Play Services' LocationRequest: a plain holder of the request's parameters.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long expirationDuration = Long.MAX_VALUE;
    private long interval = 3600000;
    private long fastestInterval = 600000;
    private float smallestDisplacement;
    private long maxWaitTime;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Priority and number of updates are ignored here; the real request stores both.
     */
    public LocationRequest setPriority(int priority) { return this; }
    public LocationRequest setNumUpdates(int numUpdates) { return this; }
    public LocationRequest setExpirationDuration(long millis) { this.expirationDuration = millis; return this; }
    public LocationRequest setInterval(long millis) { this.interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { this.fastestInterval = millis; return this; }
    public LocationRequest setSmallestDisplacement(float meters) { this.smallestDisplacement = meters; return this; }
    public LocationRequest setMaxWaitTime(long millis) { this.maxWaitTime = millis; return this; }
    public long getInterval() { return interval; }
    public float getSmallestDisplacement() { return smallestDisplacement; }
}
