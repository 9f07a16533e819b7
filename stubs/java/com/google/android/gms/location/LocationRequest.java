package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest (stubs/): the update intervals that
 * LocationServices hands on to LocationManager.
 */
public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 0;
    long fastestInterval = 0;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Balanced power is the only priority asked for, and every enabled provider serves it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
