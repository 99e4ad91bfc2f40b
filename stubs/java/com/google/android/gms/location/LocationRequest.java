/*
 * Stand-in for Google Play services' location client (com.google.android.gms.location), which is
 * not served: how often locations are wanted. The device's providers take no priority, and
 * updates come at most as often as the fastest interval allows.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval = 600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        fastestInterval = Math.min(fastestInterval, millis);
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
