/*
 * Keeps one vehicle's parking state in a preferences file named after its plate: the zone id, the
 * start and end times in epoch milliseconds, the last location and its address. The "APP"
 * preferences file holds the currently chosen plate. The constructor resolves the plate and then
 * calls loadZone. startParking changes times only in memory and needs saveSession to persist them,
 * while saveLocation and setAddress write at once. The getters clamp the times so that the end
 * never comes before the start.
 */
package com.talnorio.parkingzone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parking session of a vehicle, kept in shared preferences named by its plate
 */
class ParkingSession {
    /**
     * Allows 4 to 9 upper-case Latin letters or digits, so lower-case input fails.
     */
    private static final Pattern PLATE_PATTERN = Pattern.compile("^[A-Z0-9]{4,9}$");
    private final Context context;
    /**
     * Index 0 is latitude and index 1 is longitude; {0, 0} means that no location is stored.
     */
    private final double[] coords = {0, 0};
    private String prefsName = "";
    private String zoneId = "";
    private long startMillis = 0;
    private long endMillis = 0;
    private String address = "";
    private long locationTime = 0;

    public ParkingSession(Context context) {
        this(context, null);
    }

    public ParkingSession(Context context, String plate) {
        this(context, plate, null);
    }

    public ParkingSession(Context context, String plate, String zoneId) {
        this.context = context;
        // A missing or invalid plate falls back to the saved plate, which may be ""; in that case
        // loadZone reads nothing and the session stays without a zone.
        this.prefsName = isValidPlate(plate) ? plate : getSavedPlate(this.context);
        loadZone(zoneId);
    }

    public static Intent createParkingIntent(Context context, String parkingName) {
        Intent intent = new Intent(context, ConfirmationActivity.class);
        intent.putExtra("com.talnorio.parkingzone.parking", parkingName);
        return intent;
    }

    public static Intent createParkingIntentWithPlate(Context context, String parkingName, String plate) {
        Intent intent = new Intent(context, ConfirmationActivity.class);
        intent.putExtra("com.talnorio.parkingzone.parking", parkingName);
        intent.putExtra("com.talnorio.parkingzone.plate", plate);
        return intent;
    }

    public static String getSavedPlate(Context context) {
        return context.getSharedPreferences("APP", Context.MODE_PRIVATE)
                .getString("PREF_CAR_PLATE", "");
    }

    public static boolean isValidPlate(String plate) {
        return plate != null && !plate.isEmpty() && PLATE_PATTERN.matcher(plate).matches();
    }

    public static void savePlate(Context context, String plate) {
        if (isValidPlate(plate)) {
            context.getSharedPreferences("APP", Context.MODE_PRIVATE)
                    .edit().putString("PREF_CAR_PLATE", plate).apply();
        }
    }

    /**
     * The times are stored as "start;end". Example: start 1000 and end 4600000 give
     * "1000;4600000". If the zone is missing or either time is not positive, the result is "",
     * which loadZone reads as no times.
     */
    private String encodeTimes() {
        return zoneId.length() == 0 || startMillis <= 0 || endMillis <= 0
                ? ""
                : String.valueOf(this.startMillis).concat(";").concat(String.valueOf(this.endMillis));
    }

    /**
     * loadZone reloads the stored session for this zone first. An active session is extended:
     * ending at T, with 30 minutes given, it now ends at T + 1800000. Otherwise a new session
     * starts at now plus the delay.
     */
    public ParkingSession startParking(String parkingZone, long durationMillis, long startDelayMillis) {
        loadZone(parkingZone);
        if (!isActive()) {
            this.startMillis = Calendar.getInstance().getTimeInMillis() + startDelayMillis;
            this.endMillis = this.startMillis + durationMillis;
        } else {
            this.endMillis += durationMillis;
        }
        return this;
    }

    @SuppressLint("CommitPrefEdits")
    public void saveLocation(Location location) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // Null clears the location both in memory and on disk.
        if (location == null) {
            coords[0] = 0;
            coords[1] = 0;
            locationTime = 0;
            address = "";
            editor.remove("PREF_LOCATION_LAT")
                    .remove("PREF_LOCATION_LON")
                    .remove("PREF_LOCATION_TIME")
                    .remove("PREF_ADDRESS");
        } else {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // An unchanged point keeps its time and address. A new point clears the address, which
            // belonged to the previous point.
            if (!hasLocation() || (coords[0] != lat) || (coords[1] != lon)) {
                coords[0] = lat;
                coords[1] = lon;
                locationTime = location.getTime();
                address = "";
                editor.putFloat("PREF_LOCATION_LAT", (float) lat)
                        .putFloat("PREF_LOCATION_LON", (float) lon)
                        .putLong("PREF_LOCATION_TIME", locationTime)
                        .putString("PREF_ADDRESS", address);
            }
        }
        // commit writes synchronously, even when nothing was changed.
        editor.commit();
    }

    public boolean isActive() {
        long currentMillis = Calendar.getInstance().getTimeInMillis();
        // A start still in the future, from a start delay, counts as active.
        return zoneId.length() > 0 && startMillis > 0 && endMillis > 0
                && (currentMillis < endMillis);
    }

    /**
     * Resets to no zone with start = end = now, so a zone without valid stored times is inactive
     * and has zero duration. A null or empty zone name means the last saved PREF_ZONE is used.
     */
    public ParkingSession loadZone(String zoneName) {
        long milliNow = Calendar.getInstance().getTimeInMillis();
        zoneId = "";
        startMillis = milliNow;
        endMillis = milliNow;

        if (isValidPlate(prefsName)) {
            SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            zoneName = zoneName == null || zoneName.isEmpty()
                    ? settings.getString("PREF_ZONE", "")
                    : zoneName;
            if (!zoneName.isEmpty()) {
                // zoneId === zoneName
                String times = settings.getString(zoneName, "");
                zoneId = zoneName;
                if (times.length() > 0) {
                    String[] sTimes = times.split(";", 2);
                    // Stored times are taken only while their end is still in the future; expired
                    // ones leave start = end = now, but zoneId stays set. Malformed numbers throw
                    // NumberFormatException.
                    if (sTimes.length == 2 && milliNow < Long.valueOf(sTimes[1])) {
                        startMillis = Long.valueOf(sTimes[0]);
                        endMillis = Long.valueOf(sTimes[1]);
                    }
                }
            }

            // Coordinates are stored as floats, so reloaded values have float precision.
            this.coords[0] = settings.getFloat("PREF_LOCATION_LAT", 0);
            this.coords[1] = settings.getFloat("PREF_LOCATION_LON", 0);
            this.locationTime = settings.getLong("PREF_LOCATION_TIME", 0);
            this.address = this.hasLocation() ? settings.getString("PREF_ADDRESS", "") : "";
        }
        return this;
    }

    /**
     * PREF_ZONE records which zone key to read when loadZone gets no name. The plate is saved as
     * the selected plate only if it is valid.
     */
    public void saveSession() {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor
                .putString("PREF_ZONE", zoneId)
                .putString(zoneId, encodeTimes())
                .apply();
        savePlate(context, prefsName);
    }

    public String getPrefsName() {
        return prefsName;
    }

    public void setAddress(String addr) {
        this.address = addr == null ? "" : addr;
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("PREF_ADDRESS", address).apply();
    }

    public String getTimeText() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm (dd.MM.yyy)");
        String addr = this.address.isEmpty() ? "N/A" : this.address;
        // Shows the location time and a newline, then the address or "N/A"; without a time only
        // the address line appears.
        return (locationTime != 0 ? dateFormat.format(locationTime) + "\n" : "") + addr;
    }

    public GeoPoint getLocation() {
        return !hasLocation() ? null : new GeoPoint(coords[0], coords[1]);
    }

    public Uri getMapUri() {
        // Locale.US forces a dot as the decimal separator, as geo URIs need; the plate serves as
        // the map label.
        String geoUri = String.format(
                Locale.US, "geo:%1$f,%2$f?q=%1$f,%2$f(%3$s)&z=18", coords[0], coords[1], prefsName);
        Log.d("LocationUri", geoUri);
        return hasLocation()
                ? Uri.parse(geoUri)
                : null;
    }

    public boolean hasLocation() {
        // A zero in either coordinate counts as no location, so points on the equator or on the
        // prime meridian are treated as absent.
        return coords != null && coords.length == 2 && (coords[0] != 0 && coords[1] != 0);
    }

    public Calendar getStartCalendar() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getStartMillis());
        return cal;
    }

    public Calendar getEndCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getEndMillis());
        return cal;
    }

    public long getStartMillis() {
        long milliStart = Calendar.getInstance().getTimeInMillis();
        // A start of 0 reads as now. Otherwise the minimum of start and end is used, so reversed
        // times never give a negative duration.
        return startMillis != 0
                ? Math.min(startMillis, endMillis)
                : milliStart;
    }


    public long getEndMillis() {
        // Clamped so that the end is never before the start.
        return Math.max(getStartMillis(), endMillis);
    }

    public int getDurationSeconds() {
        // Example: a start of 0 and an end of 5400000 give 5400 seconds.
        return (int) (getEndMillis() - getStartMillis()) / 1000;
    }

    public int getElapsedSeconds() {
        // This is negative while a delayed start is still in the future.
        return (int) (Calendar.getInstance().getTimeInMillis() - getStartMillis()) / 1000;
    }

    public int getRemainingSeconds() {
        final Calendar calendar = Calendar.getInstance();
        final long milliNow = calendar.getTimeInMillis();
        // Clamped to 0 once the end has passed.
        return (int) Math.max(0L, getEndMillis() - milliNow) / 1000;
    }
}
