package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest (stubs/): the update intervals that
 * LocationServices hands on to LocationManager.
 */
public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 0;
    long fastestInterval = 0;

    /**
     * Sets the interval
     */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Sets the fastest interval
     */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Sets the priority. Balanced power is the only one asked for, and every enabled provider
     * serves it.
     */
    public LocationRequest a(int priority) {
        return this;
    }
}
