package com.talnorio.parkingzone;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Application, holding the one analytics tracker that the activities share
 */
public class ParkingZonesApplication extends Application {
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
