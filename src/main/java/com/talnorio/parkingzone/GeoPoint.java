/*
 * Holds a latitude/longitude pair, built from two doubles, an Android Location or a
 * "longitude,latitude" text pair, and turns it back into a Location so distances can be measured
 * with Location.distanceTo. The static formatDistance helper renders a distance in metres, with
 * its accuracy, as short text.
 */
package com.talnorio.parkingzone;

import android.location.Location;

public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

    public GeoPoint(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    /**
     * The text must hold longitude first and latitude second; each part goes through
     * Location.convert, and text with fewer than two comma-separated parts throws.
     */
    public GeoPoint(String s) {
        String[] strings = s.split(",");
        this.latitude = Location.convert(strings[1]);
        this.longitude = Location.convert(strings[0]);
    }

    public static String formatDistance(float distance, float accuracy) {
        String accInfo = "N/A";
        float dist = distance / 1000;
        // A negative distance or an accuracy of zero or less gives "N/A". For example, 850 takes
        // the metre branch and prints 850 with ±accuracy, 3400 prints 3.40 km with accuracy, and
        // 25000 prints whole kilometres with no accuracy.
        if (distance >= 0 && accuracy > 0) {
            String format = "%.2f\u043a\u043c \u00b1%.0f\u043c";
            if (dist < 1) {
                format = "%.0f\u043c \u00b1%.0f\u043c";
                dist = distance;
            } else if (dist >= 10) {
                format = "%.0f\u043a\u043c";
                dist = distance / 1000;
            }
            accInfo = String.format(format, dist, accuracy);
        }
        return accInfo;
    }

    public Location toLocation() {
        Location location = new Location(getClass().getName());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy 0 marks a point that is fixed rather than measured.
        location.setAccuracy(0);
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
