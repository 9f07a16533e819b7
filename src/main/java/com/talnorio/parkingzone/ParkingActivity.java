/*
 * Runs the main screen of a parking app. It shows one bar per paid-parking zone with the active
 * session's countdown, and orders and dims the bars by distance from the device's position. It
 * also lists nearby parkings fetched from an online directory, shows live free-spot counts for
 * zones that support them, and reverse-geocodes where the car was left. onCreate builds the zone
 * bars into the shared zones and parkingViews maps. onResume loads the ParkingSession and either
 * asks for a plate or starts location updates and the shared chronometer. Each location fix flows
 * through onLocationChanged into updateParkingList, updateCurrentDistance and, when needed,
 * fetchOnlineParkings, while every chronometer tick redraws all zone timers.
 */
package com.talnorio.parkingzone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.talnorio.parkingzone.models.Availability;
import com.talnorio.parkingzone.models.AvailabilityResponse;
import com.talnorio.parkingzone.models.AvailabilityService;
import com.talnorio.parkingzone.models.WikiParking;
import com.talnorio.parkingzone.models.WikiParkingResponse;
import com.talnorio.parkingzone.models.WikiParkingService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the Play services connection callbacks and LocationListener itself, so the activity
 * is passed as `this` both to the GoogleApiClient builder and to
 * FusedLocationApi.requestLocationUpdates and removeLocationUpdates.
 */
public class ParkingActivity extends Activity
        implements ConnectionCallbacks, OnConnectionFailedListener, LocationListener {
    /**
     * Uses the 24-hour pattern, so a session starting at 2:05 pm shows as 14:05 in the start and
     * end labels of a zone bar.
     */
    static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Request code matched in onRequestPermissionsResult; a grant there rebuilds the location
     * client.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 100;
    /**
     * Request code for the zone details screen; its result saves the parking location and shows an
     * optional message.
     */
    private static final int SHOW_PARKING_DETAILS = 1000;
    /**
     * Request code for the vehicle selection screen; its result may store a new plate or close the
     * activity.
     */
    private static final int SELECT_CAR_PLATE = 2000;

    /**
     * Both maps are keyed by the zone's getName(). A second zone with the same key replaces the
     * first in both maps. Because these are HashMaps, iterating keySet() does not follow the order
     * in which zones were added.
     */
    private final HashMap<String, ParkingZone> zones = new HashMap<>();
    private final HashMap<String, View> parkingViews = new HashMap<>();
    /**
     * Last fix delivered to onLocationChanged, or restored from saved state; it stays null until
     * the first fix, and several methods check for that.
     */
    protected Location currentLocation;
    public BackupManager backupManager;
    protected String lastUpdatedTime;
    /**
     * True from the moment requestLocationUpdates is issued until stopLocationUpdates. It decides
     * whether updateParkingList sorts by distance or shows every zone, and whether distance labels
     * are visible. It is saved across recreation.
     */
    protected boolean requestingUpdates = false;
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Set to this in onCreate and used for toasts inside callbacks, where `this` would be the
     * anonymous class.
     */
    private Context context;
    private Animation touchAnimation;
    private LayoutInflater inflater;
    private ViewGroup offlineParkingsLayout;
    private View noZonesView;
    private View refreshMessageView;

    private ImageButton showMapButton;
    private ViewGroup addressLayout;
    private TextView addressText;
    private ImageButton markLocationButton;
    private ViewGroup onlineParkingsTitle;
    private ImageButton updateOnlineButton;
    private ViewGroup onlineParkingsLayout;
    private View noParkingIcon;
    private View noParkingText;

    private Tracker tracker;

    /**
     * The sync icon marks the save as in progress until clearLastParking removes it after the
     * address arrives. A null currentLocation is still passed to saveLocation, but fetchAddress
     * skips null, so no geocode starts.
     */
    private final OnClickListener markLocationClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ((ImageButton) view).setImageResource(android.R.drawable.ic_popup_sync);
            if (storage != null) {
                storage.saveLocation(currentLocation);
                fetchAddress(currentLocation);
            }
        }
    };

    /**
     * A Chronometer ticks about once a second, and each tick redraws the countdown, opacity and
     * expansion of every zone bar.
     */
    private final OnChronometerTickListener chronoTickListener = new OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            for (String name : zones.keySet()) {
                updateZoneTimer(name);
            }
        }
    };
    /**
     * Starts empty and is compared with the plate returned by vehicle selection, so choosing the
     * same plate again changes nothing.
     */
    private String plate = "";
    private TextView plateText;
    private Chronometer chronometer;
    /**
     * Lets a tap on the no-zones image or the refresh message rebuild the full zone list.
     */
    private final OnClickListener retryClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showAllParkings();
        }
    };
    private final OnClickListener onlineClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showOnlineList();
        }
    };
    /**
     * The parent of the zone button must be the bar stored in parkingViews, because
     * openParkingDetails matches it by identity. A long press passes manual = true. Returning
     * false means the press is not reported as consumed.
     */
    private final OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            openParkingDetails((View) view.getParent(), true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.cancelPendingInputEvents();
            }
            return false;
        }
    };
    /**
     * Same lookup as the long click, but opens details with manual = false.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            openParkingDetails((View) view.getParent(), false);

        }
    };
    private SharedPreferences preferences;
    /**
     * Set true when a geocode task is started and back to false as soon as that task begins its
     * background work.
     */
    private boolean geocoding = false;
    /**
     * Cleared when a geocode task begins and set again when its address is delivered, so
     * fetchAddress never starts a second task while one is running.
     */
    private boolean canGeocode = true;
    /**
     * Replaced with a new ParkingSession on every onResume; it is null before the first resume,
     * which the mark-location handler checks.
     */
    private ParkingSession storage;
    private ConnectivityManager connectivityManager;
    /**
     * Position used for the last successful online parkings fetch. It stays null until one
     * succeeds, which makes checkLocationDistance request a fetch.
     */
    private Location lastLocation = null;
    /**
     * Zone name returned by the details screen on success; onResume reloads it into storage.
     */
    private String selectedParkingName;

    /**
     * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo and returns false if the package
     * lookup throws NameNotFoundException.
     */
    public static boolean isAppDebuggable(Context context) {
        boolean debuggable = false;
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return debuggable;
    }

    /**
     * Any exception from setAlpha is logged and swallowed, so callers never see a failure from
     * this opacity change.
     */
    private void setFullOpacity(View v) {
        try {
            v.setAlpha(1.0f);
        } catch (Exception e) {
            Log.e("ParkingActivity", "err " + e.toString());

        }
    }

    /**
     * Inflates one bar for the zone and registers it under getName(). The tag under
     * R.id.layoutOfflineParkings holds that name, so handlers on child views can find the zone.
     * getColorCode() must be a string that Color.parseColor accepts, or parseColor throws
     * IllegalArgumentException.
     */
    private void addZoneBar(final ParkingZone zone) {
        final String name = zone.getName();
        zones.put(name, zone);

        // Inflated with a null parent, so the root's layout_* attributes are not applied until the
        // bar is added to a container.
        final View v = inflater.inflate(R.layout.parking_bar, null);
        // The layout id is reused only as a tag key. showLongInfo reads this tag from the info
        // icon's parent to find the zone.
        v.setTag(R.id.layoutOfflineParkings, name);
        final int color = Color.parseColor(zone.getColorCode());

        final Button zoneButton = (Button) v.findViewById(R.id.btnZone);
        final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);

        final TextView tvEndTime = (TextView) v.findViewById(R.id.tvEndTime);
        final TextView tvStartTime = (TextView) v.findViewById(R.id.tvStartTime);
        final TextView shortInfo = (TextView) v.findViewById(R.id.tvShortInfo);
        final TextView separator = (TextView) v.findViewById(R.id.separator);
        final TextView tvAvail = (TextView) v.findViewById(R.id.tvAvail);
        final Chronometer availAge = (Chronometer) v.findViewById(R.id.availAge);

        final ImageButton infoButton = (ImageButton) v.findViewById(R.id.info_btn);

        tvTitle.setTextColor(color);
        tvStartTime.setTextColor(color);
        tvEndTime.setTextColor(color);
        shortInfo.setTextColor(color);
        separator.setTextColor(color);

        tvAvail.setBackgroundColor(color);
        availAge.setBackgroundColor(color);

        infoButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        tvTitle.setText(zone.getTitle());

        // describeStatus fills the short info line that the collapsed bar shows in place of the
        // timer rows.
        shortInfo.setText(zone.describeStatus(this));

        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setOnClickListener(clickListener);
        shortInfo.setOnClickListener(clickListener);
        tvTitle.setOnClickListener(clickListener);

        zoneButton.setOnClickListener(clickListener);
        zoneButton.setOnLongClickListener(longClickListener);
        zoneButton.setBackgroundResource(zone.getIconRes());
        zoneButton.setText(zone.getSms());

        // A bar starts at full opacity during working time or while the zone has an open window,
        // and at 0.6 otherwise.
        if (zone.isWorkTime(null) || zone.hasOpenWindow()) {
            setFullOpacity(v);
        } else {
            setDimmed(v);
        }

        // collapseDetails acts only on an activated view, so a freshly inflated bar keeps the
        // visibility its layout gives unless the layout inflates it activated.
        collapseDetails(v);

        // Only zones with live availability get a tappable free-spot label and an age chronometer;
        // for other zones these views are never wired.
        if (zone.supportsAvailability()) {
            tvAvail.setClickable(true);
            tvAvail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshAvailability(zone);
                }

            });

            availAge.setOnChronometerTickListener(new OnChronometerTickListener() {

                @Override
                public void onChronometerTick(Chronometer cArg) {
                    // Age of the reading in ms. For example, at t = 105000 the alpha is 1 -
                    // 15000/100000 = 0.85. It falls linearly from 1 at 90 s to 0.7 at 120 s and is
                    // left unchanged outside that window.
                    long t = SystemClock.elapsedRealtime() - cArg.getBase();
                    // Fade the availability label out as the reading gets old
                    if (t > 90000L && t < 120000L) {
                        tvAvail.setAlpha(1f - ((float) t - 90000L) / 100000.0F);
                    }
                }

            });

        }

        // Registered last, so both maps hold this name only once the bar is fully wired.
        parkingViews.put(name, v);
    }

    /**
     * Looks up the bar by name, so the zone must have gone through addZoneBar.
     */
    private void updateOutOfZone(final ParkingZone zone, float distance, float accuracy) {
        final View v = parkingViews.get(zone.getName());
        final TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        ((TextView) v.findViewById(R.id.tvShortInfo)).setText(Html.fromHtml(
                "<b>" + getString(R.string.location_outside_of_zone) + "</b>" +
                        "<br>" + zone.describeStatus(this)));
        // Red distance text marks a zone the device is not inside.
        tvDistance.setTextColor(Color.parseColor("#ff0000"));
        tvDistance.setText(GeoPoint.formatDistance(distance, accuracy));
        // For example, distance 50 and accuracy 30 dims the bar. Distance 20 and accuracy 30
        // during working time gives full opacity. Outside working time the opacity is left as it
        // was.
        if (distance > accuracy) {
            setDimmed(v);
        } else if (zone.isWorkTime(null)) {
            setFullOpacity(v);
        }
    }

    /**
     * Falls back first to the activity's session and then to a freshly loaded one, so a null
     * argument still shows stored data.
     */
    private void updateSummary(ParkingSession session) {
        if (session == null) {
            session = storage;
        }
        if (session == null) {
            session = new ParkingSession(this);
        }
        addressText.setText(session.getTimeText());
        // The address row is shown only when the session holds a location.
        addressLayout.setVisibility(session.hasLocation() ? View.VISIBLE : View.GONE);
    }

    private void updateZoneTimer(String name) {
        int hours, minutes, seconds;

        // Ticks can arrive for names not in zones; they are ignored before any map lookup.
        if (name == null || name.isEmpty() || !zones.containsKey(name)) {
            return;
        }

        // The zone's session is reloaded on every call, so each tick reflects the stored state
        // rather than a cached copy.
        ParkingSession zoneStorage = new ParkingSession(this);
        zoneStorage = zoneStorage.loadZone(name);

        final ParkingZone zone = zones.get(name);

        final View v = parkingViews.get(name);
        final TextView tvStartTime = (TextView) v.findViewById(R.id.tvStartTime);
        final TextView tvEndTime = (TextView) v.findViewById(R.id.tvEndTime);
        final TextView tvRemainingTime = (TextView) v.findViewById(R.id.tvRemainingTime);
        final TextView tvExpiredTime = (TextView) v.findViewById(R.id.tvExpiredTime);
        final View bDistance = v.findViewById(R.id.tvDistance);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // This runs after updateInZone and updateOutOfZone in updateParkingList, so its rule
        // decides the final opacity: full only when inside the zone and during working time or an
        // open window, dimmed otherwise.
        if (zone.isInsideZone(currentLocation)) {
            if (zone.isWorkTime(null) || zone.hasOpenWindow()) {
                setFullOpacity(v);
            } else {
                setDimmed(v);
            }
        } else {
            setDimmed(v);
        }
        // Distance labels appear only while location updates are requested, because the distances
        // come from those fixes.
        bDistance.setVisibility(requestingUpdates ? View.VISIBLE : View.GONE);


        if (zoneStorage.isActive()) {
            expandDetails(v);

            // The seconds are split into h:m:s with integer division. For example, 3725 s gives 62
            // minutes and 1 hour, then 5 s and 2 min, shown as 01:02:05.
            seconds = zoneStorage.getRemainingSeconds();
            minutes = (int) Math.floor(seconds / 60);
            hours = (int) Math.floor(minutes / 60);
            seconds %= 60;
            minutes %= 60;
            // Kept in finals because the same working variables are reused below for the elapsed
            // time.
            final int remainingHours = hours;
            final int remainingMinutes = minutes;
            final int remainingSeconds = seconds;

            // The absolute value is formatted and a leading "-" is added when elapsed is negative.
            // For example, -90 s shows as -00:01:30.
            seconds = Math.abs(zoneStorage.getElapsedSeconds());
            minutes = (int) Math.floor(seconds / 60);
            hours = (int) Math.floor(minutes / 60);
            seconds %= 60;
            minutes %= 60;
            tvRemainingTime.setText(String.format(Locale.US,
                    "%1$02d:%2$02d:%3$02d", remainingHours, remainingMinutes, remainingSeconds));
            tvExpiredTime.setText((zoneStorage.getElapsedSeconds() < 0 ? "-" : "") + String.format(Locale.US,
                    "%1$02d:%2$02d:%3$02d",
                    hours, minutes, seconds));

            tvEndTime.setText(TIME_FORMAT.format(zoneStorage.getEndCalendar().getTime()));
            tvStartTime.setText(TIME_FORMAT.format(zoneStorage.getStartCalendar().getTime()));

            // Progress is clamped to 0 while elapsed is negative, so the bar never goes below its
            // start.
            progressBar.setMax(zoneStorage.getDurationSeconds());
            progressBar.setProgress(zoneStorage.getElapsedSeconds() < 0 ? 0 : zoneStorage.getElapsedSeconds());

        } else {
            // Only a bar that was expanded is collapsed when its session is no longer active.
            if (v.isActivated()) {
                collapseDetails(v);
            }
        }
    }

    /**
     * Replaces the online list with at most ten entries; null or empty input shows the no-parkings
     * marker instead. A missing name falls back to a default. Type and facility codes map to
     * strings, with "unknown" for any other code. A capacity that is not a number, or is zero or
     * below, is shown as unknown.
     */
    private void showOnlineParkings(List<WikiParking> parkings) {
        WikiParking parking;
        // Previous entries are removed even when the new list is empty, so stale results never
        // remain.
        onlineParkingsLayout.removeAllViews();

        if (parkings == null || parkings.size() == 0) {
            setNoParkingsVisible(true);
            return;
        }

        setNoParkingsVisible(false);

        for (int i = 0; i < parkings.size(); i++) {
            parking = parkings.get(i);

            final double distance = parking.getDistance();

            final double lat = parking.getLat();
            final double lon = parking.getLon();
            String name = parking.getName();
            // Unnamed parkings get a default label, both on screen and in the map query.
            if (name.isEmpty()) {
                name = getString(R.string.default_parking_name);
            }

            final String address = parking.getAddress();
            String ptype = parking.getType();
            String ftype = parking.getFacility();
            String capacity = parking.getCapacity();

            // Maps the service's type codes to localized labels; any other code shows as unknown.
            switch (ptype) {
                case "free":
                    ptype = getString(R.string.type_free);
                    break;
                case "paid":
                    ptype = getString(R.string.type_paid);
                    break;
                case "taxi":
                    ptype = getString(R.string.type_taxi);
                    break;
                case "customers":
                    ptype = getString(R.string.type_customers);
                    break;
                case "bicycle":
                    ptype = getString(R.string.type_bicycle);
                    break;
                default:
                    ptype = getString(R.string.unknown);
                    break;
            }

            // Maps the facility codes the same way, again with unknown as the fallback.
            switch (ftype) {
                case "street":
                    ftype = getString(R.string.facility_street);
                    break;
                case "lot":
                    ftype = getString(R.string.facility_lot);
                    break;
                case "garage":
                    ftype = getString(R.string.facility_garage);
                    break;
                default:
                    ftype = getString(R.string.unknown);
                    break;
            }

            // For example, "25" is kept, "0" or "-3" becomes unknown, and "abc" throws
            // NumberFormatException, which is caught and also shown as unknown.
            try {
                if (Integer.valueOf(capacity) <= 0) {
                    capacity = getString(R.string.unknown);

                }
            } catch (NumberFormatException e) {
                capacity = getString(R.string.unknown);
            }

            // Locale.US keeps a dot as the decimal separator. For example, lat 42.5 and lon 23.25
            // give geo:42.500000,23.250000?q=42.500000,23.250000(Name)&z=18, which pins the spot
            // at zoom 18.
            final Uri uri = Uri.parse(String.format(Locale.US,
                    "geo:%1$f,%2$f?q=%1$f,%2$f(%3$s)&z=18",
                    lat, lon, name));

            final String t;
            // Entries more than 1000 away are shown at half opacity.
            final boolean isDim = distance > 1000L;

            double dist = distance;
            String units = "m";
            // Beyond 10000 the distance switches to km; for example, 12500 becomes 12.5 km.
            // Between 1000 and 10000 it stays in m but is dimmed.
            if (distance > 10000) {
                dist = distance / 1000D;
                units = "km";
            }

            // Argument order must match the placeholders of more_parkings_short: facility, type,
            // capacity, distance, units.
            t = String.format(getString(R.string.more_parkings_short), ftype, ptype, capacity, dist, units);

            final View v = inflater.inflate(R.layout.parking_bar_more, null);
            ((TextView) v.findViewById(R.id.txt_name)).setText(name);
            ((TextView) v.findViewById(R.id.txt_address)).setText(address);
            ((TextView) v.findViewById(R.id.txt_short)).setText(t);
            v.findViewById(R.id.map_btn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(uri);
                    // The intent starts only if some app can handle it, which avoids
                    // ActivityNotFoundException when no map app is installed.
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            });
            v.setAlpha(isDim ? 0.5f : 1f);

            onlineParkingsLayout.addView(v);

            Log.d("Parking added", name);

            // The loop stops right after adding index 9, so at most ten entries appear.
            if (i >= 9) {
                break;
            }

        }
    }

    /**
     * Only keys present in the bundle are restored; missing ones keep the field defaults. The keys
     * must match those written in onSaveInstanceState.
     */
    private void restoreState(Bundle state) {
        if (state != null) {
            if (state.keySet().contains("REQUESTING_LOCATION_UPDATES_KEY")) {
                requestingUpdates = state.getBoolean("REQUESTING_LOCATION_UPDATES_KEY");
            }
            if (state.keySet().contains("LOCATION_KEY")) {
                currentLocation = state.getParcelable("LOCATION_KEY");
            }
            if (state.keySet().contains("LAST_UPDATED_TIME_STRING_KEY")) {
                lastUpdatedTime = state.getString("LAST_UPDATED_TIME_STRING_KEY");
            }
        }
    }

    /**
     * Like setFullOpacity, any exception is logged and not rethrown.
     */
    private void setDimmed(View v) {
        try {
            v.setAlpha(0.6f);
        } catch (Exception e) {
            Log.e("ParkingActivity", "err " + e.toString());

        }
    }

    /**
     * Hides both the free-spot label and its age chronometer for the zone's bar.
     */
    private void hideAvailability(ParkingZone zone) {
        final View v = parkingViews.get(zone.getName());
        v.findViewById(R.id.tvAvail).setVisibility(View.GONE);
        v.findViewById(R.id.availAge).setVisibility(View.GONE);
    }

    /**
     * Shows the plain status without the outside notice and paints the distance in the zone's own
     * color.
     */
    private void updateInZone(final ParkingZone zone, float distance, float accuracy) {
        final View v = parkingViews.get(zone.getName());
        final TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        ((TextView) v.findViewById(R.id.tvShortInfo)).setText(zone.describeStatus(this));
        tvDistance.setTextColor(Color.parseColor(zone.getColorCode()));
        tvDistance.setText(GeoPoint.formatDistance(distance, accuracy));

        // Full opacity is set only during working time when the distance is below the accuracy.
        // Otherwise the opacity is left for updateZoneTimer to decide.
        if (zone.isWorkTime(null)) {
            if (distance < accuracy) {
                setFullOpacity(v);
            }
        }
    }

    /**
     * Shows the online list when a network is connected, and hides and clears it otherwise. The
     * toast appears only when verbose is set. The boolean result lets callers gate network
     * requests.
     */
    private boolean fetchIfConnected(boolean verbose) {

        boolean connected = false;

        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            showOnlineList();
            connected = true;
        } else {
            hideOnlineList();
            if (verbose) {
                Toast.makeText(getBaseContext(), getString(R.string.no_connection_message), Toast.LENGTH_SHORT).show();
            }
        }
        return connected;
    }

    /**
     * Used when location updates stop, so the screen falls back to the full zone list without
     * location-only controls.
     */
    private void resetParkingView() {
        markLocationButton.setVisibility(View.GONE);
        hideOnlineList();
        showAllParkings();
    }

    private void fetchAddress(Location location) {
        // Skipped for a null location, while another geocode is running, or where no Geocoder
        // backend is present. Geocoder.isPresent exists only from API 9, which is why the version
        // is checked first.
        if (location != null && canGeocode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
                Geocoder.isPresent()) {
            geocoding = true;
            new GeocodeTask(getApplicationContext()).execute(location);
        }
    }

    /**
     * The activated flag records expansion, so repeated calls on each tick do nothing after the
     * first. The shared chronometer is also started so timers keep ticking.
     */
    private void expandDetails(View v) {
        if (v != null && !v.isActivated()) {
            v.setActivated(true);
            v.findViewById(R.id.tvExpiredTime).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tvRemainingTime).setVisibility(View.VISIBLE);
            v.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            v.findViewById(R.id.separator).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tvStartTime).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tvEndTime).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tvShortInfo).setVisibility(View.GONE);
            startTimer();
        }
    }

    private void refreshAvailability(final ParkingZone zone) {
        Log.d("getAvailability", "check");
        // A recent check always wins. Otherwise a request needs availability support, working time
        // and a connection, and fetchIfConnected runs only when the first two hold, since it also
        // shows the online list and may toast.
        if ((zone.isRecentlyChecked()) ||
                (zone.supportsAvailability() && zone.isWorkTime(null) && fetchIfConnected(true))) {

            if (zone.isRecentlyChecked()) {

                // Reuses the stored counts without a network call.
                TextView tvAvail = ((TextView) (parkingViews.get(zone.getName()).findViewById(R.id.tvAvail)));
                tvAvail.setText(zone.getAvailabilityText(this));
            } else {

                String url = zone.getAvailUrl();

                // No converter is added because the service returns a raw ResponseBody. Retrofit
                // requires the base URL to end with "/", or build throws IllegalArgumentException.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .build();

                AvailabilityService service = retrofit.create(AvailabilityService.class);

                // Execute the call asynchronously. Get a positive or negative callback.
                service.getAvailability().enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // The network call was a success, so HTTP response we want is in response.body()
                        String resultStr = null;
                        try {
                            // A non-2xx status is turned into an IOException, so HTTP errors and
                            // read errors both take the onFailure path.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            resultStr = response.body().string();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        List<Availability> availabilityList =
                                AvailabilityResponse.stringToJson(resultStr).getParkingRes();

                        Availability availability;
                        for (int i = 0; i < availabilityList.size(); i++) {

                            availability = availabilityList.get(i);

                            // Each entry updates the subzone matching its code, so
                            // getAvailabilityText later reflects these counts.
                            zone.getSubZone(availability.getCode()).setFreeSpots(availability.getFreePlaces());

                        }

                        try {
                            // Working time may have ended while the request was in flight; then
                            // the label is hidden.
                            if (!zone.isWorkTime(null)) {
                                hideAvailability(zone);
                            } else {
                                final View v = parkingViews.get(zone.getName());
                                final TextView tvAvail = (TextView) v.findViewById(R.id.tvAvail);

                                final Chronometer availAge = (Chronometer) v.findViewById(R.id.availAge);
                                tvAvail.setVisibility(View.VISIBLE);
                                availAge.setVisibility(View.VISIBLE);

                                tvAvail.setAlpha(1f);
                                tvAvail.setBackgroundColor(Color.parseColor(zone.getColorCode()));

                                // markChecked runs before the chronometer base is read from
                                // getLastCheckTime. The fade ticker subtracts that base from
                                // SystemClock.elapsedRealtime(), so both need the same clock.
                                zone.markChecked();
                                tvAvail.setText(zone.getAvailabilityText(context));
                                // Stopping and restarting resets the ticker for the fresh reading,
                                // and setBase makes its age start from the check time.
                                availAge.stop();
                                availAge.start();
                                availAge.setBase(zone.getLastCheckTime());
                                tvAvail.startAnimation(touchAnimation);
                            }
                        } catch (Exception e) {
                            Log.e("Avail check", e.getMessage());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A failure still marks the zone checked, just as a success does, and
                        // hides the label.
                        Log.d("Network", t.getMessage(), t);
                        Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
                        hideAvailability(zone);
                        zone.markChecked();
                    }
                });
            }
        } else {
            // Zones that cannot be checked now are marked checked and their labels hidden.
            zone.markChecked();
            hideAvailability(zone);
        }
    }

    private void setNoParkingsVisible(boolean value) {
        noParkingIcon.setVisibility(value ? View.VISIBLE : View.GONE);
        noParkingText.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Called once location updates start, bringing back the controls that resetParkingView hides.
     */
    private void showMainPanels() {
        updateOnlineButton.setVisibility(View.VISIBLE);
        markLocationButton.setVisibility(View.VISIBLE);
        updateSummary(storage);
        showOnlineList();
    }

    /**
     * The reverse of expandDetails: hides the countdown rows and brings back the short info, again
     * only when the flag shows a change is needed.
     */
    private void collapseDetails(View v) {
        if (v != null && v.isActivated()) {
            v.setActivated(false);

            v.findViewById(R.id.tvExpiredTime).setVisibility(View.GONE);
            v.findViewById(R.id.tvRemainingTime).setVisibility(View.GONE);
            v.findViewById(R.id.progressBar).setVisibility(View.GONE);
            v.findViewById(R.id.separator).setVisibility(View.GONE);
            v.findViewById(R.id.tvStartTime).setVisibility(View.GONE);
            v.findViewById(R.id.tvEndTime).setVisibility(View.GONE);
            v.findViewById(R.id.tvShortInfo).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Clearing the activated flag lets the next startTimer call restart the chronometer.
     */
    private void stopTimer() {
        chronometer.stop();
        chronometer.setActivated(false);
    }

    /**
     * The activated flag records that start was already called, so repeated calls don't restart
     * it.
     */
    private void startTimer() {
        if (!chronometer.isActivated()) {
            chronometer.start();
            chronometer.setActivated(true);
        }
    }

    private void updateParkingList() {
        hideParkingLists();
        if (requestingUpdates) {
            ParkingZone inZone;
            // Sized only so that toArray fills this array instead of allocating a new one.
            final ParkingZone[] parkingZones = new ParkingZone[zones.size()];
            ParkingZone zone;
            // Keyed by distance, so two zones at exactly the same distance share one key and only
            // the later one stays.
            final HashMap<Float, ParkingZone> distances = new HashMap<>();

            offlineParkingsLayout.removeAllViews();

            for (final ParkingZone parkingZone : zones.values().toArray(parkingZones)) {
                // The sort below orders the keys ascending, so index 0 holds the zone nearest by
                // distanceToBorder.
                distances.put(parkingZone.distanceToBorder(currentLocation), parkingZone);
            }

            final Float[] distFloatArray = new Float[distances.size()];
            final Float[] dists = distances.keySet().toArray(distFloatArray);
            Arrays.sort(dists);

            boolean found = false;
            float closest = 0;
            // currentLocation must be non-null here; onLocationChanged calls this only after a
            // non-null fix.
            final float accuracy = currentLocation.getAccuracy();

            // Only the two nearest zones are shown
            for (int i = 0; i < dists.length; i++) {
                float dist = dists[i];
                zone = distances.get(dist);
                final String name = zone.getName();

                if (zone.supportsAvailability()) {
                    // Each shown zone that supports availability is refreshed on every fix;
                    // refreshAvailability uses a recent result without a network call.
                    refreshAvailability(zone);
                }
                offlineParkingsLayout.addView(parkingViews.get(name));
                // The first zone found to contain the device gets in-zone styling and is moved to
                // the top. For example, with sorted zones [A, B] where only B contains the device,
                // B is shown above A.
                if (!found && zone.isInsideZone(currentLocation)) { // IN ZONE
                    inZone = zone;
                    found = true;
                    updateInZone(inZone, dist, accuracy);

                    if (i > 0) {
                        offlineParkingsLayout.removeView(parkingViews.get(name));
                        offlineParkingsLayout.addView(parkingViews.get(name), 0);
                    }
                    closest = dist;
                } else {
                    // A later zone that also contains the device is drawn as outside using the
                    // first match's distance, and that distance is then replaced by its own.
                    if (found && zone.isInsideZone(currentLocation)) {
                        updateOutOfZone(zone, closest, accuracy);
                        closest = dist;
                    } else {
                        updateOutOfZone(zone, dist, accuracy);
                    }
                }
                // Called after the in/out update, so the timer's opacity rule has the final say
                // for each bar.
                updateZoneTimer(name);

                if (i > 0) {
                    break;
                }
            }

            distances.clear();
        } else {
            showAllParkings();
        }
    }

    /**
     * Hides the no-zones image and the refresh message; both callers rebuild the list afterwards.
     */
    private void hideParkingLists() {
        noZonesView.setVisibility(View.GONE);
        refreshMessageView.setVisibility(View.GONE);
    }

    /**
     * Views are added in HashMap key order, not in the order addZoneBar registered them. An
     * analytics event is sent on each call, including retries and calls from updateParkingList.
     */
    private void showAllParkings() {
        hideParkingLists();
        offlineParkingsLayout.removeAllViews();
        for (String name : parkingViews.keySet()) {
            final View vw = parkingViews.get(name);
            offlineParkingsLayout.addView(vw);
            updateZoneTimer(name);
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Show all parkings")
                .build());
    }

    /**
     * resetOnlineButton restores the default icon, and the activated flag marks the list as shown.
     */
    private void showOnlineList() {
        resetOnlineButton();
        onlineParkingsTitle.setVisibility(View.VISIBLE);
        onlineParkingsLayout.setVisibility(View.VISIBLE);
        onlineParkingsLayout.setActivated(true);
    }

    /**
     * Also removes the entries, so showing the list again starts empty until the next fetch.
     */
    private void hideOnlineList() {
        resetOnlineButton();
        setNoParkingsVisible(false);
        onlineParkingsTitle.setVisibility(View.GONE);
        onlineParkingsLayout.setVisibility(View.GONE);
        onlineParkingsLayout.removeAllViews();
        onlineParkingsLayout.setActivated(false);
    }

    /**
     * Returns false, which makes the caller refetch, when nothing has been fetched yet or the
     * device moved more than 1000 m since the last fetch. For example, a move of 1200 m dims the
     * list, shows the alert icon and returns false. A null currentLocation returns true.
     */
    private boolean checkLocationDistance() {
        if (currentLocation != null) {
            if (lastLocation == null) {
                return false;
            }
            if (lastLocation.distanceTo(currentLocation) > 1000) {
                onlineParkingsLayout.setAlpha(0.5f);
                updateOnlineButton.setImageResource(android.R.drawable.ic_dialog_alert);
                return false;
            }
            onlineParkingsLayout.setAlpha(1.0f);
            updateOnlineButton.setImageResource(android.R.drawable.ic_menu_more);
        }
        return true;
    }

    private void updateCurrentDistance() {
        // Starts with N/A so the label stays meaningful if no distance can be computed.
        final TextView tvDist = (TextView) findViewById(R.id.tvCurrentDistance);
        tvDist.setText(String.format(getString(R.string.last_parking_distance_prefix), "N/A"));

        if (currentLocation != null) {
            final ParkingSession session = new ParkingSession(this);
            // A session without a saved location makes getLocation or toLocation fail with a
            // NullPointerException, which is caught and leaves N/A.
            try {
                String dist = GeoPoint.formatDistance(session.getLocation().toLocation().
                        distanceTo(currentLocation), currentLocation.getAccuracy());
                tvDist.setText(String.format(getString(R.string.last_parking_distance_prefix), dist));
            } catch (NullPointerException e) {
                Log.e("updateDistances", "Null Pointer" + e.getMessage());
            }
        }
    }

    private void resetLastParkingText() {
        addressText.setText(String.format(getString(R.string.last_parking_prefix), "N/A"));
        addressLayout.setVisibility(View.GONE);
    }

    /**
     * The half-transparent mark button signals that an address is still being resolved;
     * clearLastParking later restores full opacity.
     */
    private void showPendingDistance() {
        final TextView tvDist = (TextView) findViewById(R.id.tvCurrentDistance);
        tvDist.setText("");
        resetLastParkingText();
        markLocationButton.setVisibility(View.VISIBLE);
        markLocationButton.setAlpha(0.5f);
    }

    /**
     * Runs once the geocoded address is stored. It clears the in-progress icon and redraws the
     * summary from the session.
     */
    private void clearLastParking() {
        markLocationButton.setActivated(false);
        markLocationButton.setImageDrawable(null);
        markLocationButton.setAlpha(1f);

        updateSummary(null);
    }

    /**
     * Hides the no-parkings marker and restores the default refresh icon that
     * checkLocationDistance may have swapped for the alert.
     */
    private void resetOnlineButton() {
        setNoParkingsVisible(false);
        updateOnlineButton.setImageResource(android.R.drawable.ic_menu_more);
        updateOnlineButton.setActivated(false);
    }

    /**
     * Reverse-geocode the current location in the background using an
     * AsyncTask
     */
    private class GeocodeTask extends AsyncTask<Location, Void, String> {
        /**
         * Held but not read by the task's own methods.
         */
        final Context appContext;

        /**
         * Construct a new GeocodeTask
         *
         * @param context A {@link android.content.Context} to use
         */
        public GeocodeTask(Context context) {
            super();
            appContext = context;
        }

        @Override
        protected String doInBackground(Location... params) {
            // Runs off the UI thread. canGeocode stays false until onAddressReady, so fetchAddress
            // cannot start another task meanwhile.
            geocoding = false;
            canGeocode = false;

            // Only the first location passed to execute is geocoded; fetchAddress always passes
            // exactly one.
            double latitude = params[0].getLatitude();
            double longitude = params[0].getLongitude();

            return reverseGeocode(latitude, longitude);
        }

        @Override
        protected void onPostExecute(String address) {
            onAddressReady(address);
        }

        /**
         * Runs on the UI thread after doInBackground. It reopens geocoding, stores the address in
         * the session, refreshes the summary and reports the address as an analytics label.
         */
        protected void onAddressReady(String address) {

            canGeocode = true;
            storage.setAddress(address);
            clearLastParking();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Location set")
                    .setLabel(address)
                    .build());
        }
    }

    protected String reverseGeocode(double latitude, double longitude) {

        Context appContext = getBaseContext();
        Geocoder geocoder;
        List<Address> addresses = null;
        String resultMessage = "";

        // A fixed Bulgarian locale is used, so address text comes back in that locale whatever the
        // device setting.
        geocoder = new Geocoder(appContext, new Locale("bg", "BG"));

        try {
            // Asks for at most one result.
            addresses =
                    geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems
            Log.e("LocationSampleActivity", "IO Exception in getFromLocation() " + ioException.getMessage());
            ioException.printStackTrace();
            // Each failure becomes a readable message instead of an exception, so the result is
            // always a string to store.
            return appContext.getString(R.string.msg_location_error) + " IO Exception";
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values
            Log.e("LocationSampleActivity", "Illegal arguments passed to address service " + illegalArgumentException.getMessage());
            illegalArgumentException.printStackTrace();
            return appContext.getString(R.string.msg_location_invalid);
        } catch (Exception e) {
            Log.e("LocationSampleActivity", "Unspecified exception " + e.getMessage());
            return appContext.getString(R.string.msg_location_error) + " Unspecified exception";
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() <= 0) {
            Log.e("LocationSampleActivity", "Address not found (lat: " + String.valueOf(latitude) + ", lon: " + String.valueOf(longitude) + ")");
            resultMessage =
                    appContext.getString(R.string.msg_location_unknown) + "\n(lat: " + String.valueOf(latitude) + ", lon: " + String.valueOf(longitude) + ")";
        } else {
            final Address address = addresses.get(0);
            // The first address line is used only when getMaxAddressLineIndex is above 0. With a
            // single-line address the result is an empty street, the ", " separator and the
            // locality.
            resultMessage = String.format("%s, %s",
                    // If there's a street address, add it
                    address.getMaxAddressLineIndex() > 0 ?
                            address.getAddressLine(0) : "",
                    // Locality is usually a city
                    address.getLocality());
            Log.e("LocationSampleActivity", "Address found " + resultMessage);
        }

        return resultMessage;
    }

    /**
     * Proceeds only when neither permission is granted. The request either waits behind a
     * rationale dialog or is made directly, and the answer comes to onRequestPermissionsResult,
     * which calls this method again on a grant. When either permission is held, the client is
     * built but not connected; startLocationUpdates connects it. Until then mGoogleApiClient stays
     * null.
     */
    protected synchronized void setupLocationClient() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) ) {

                // Show an explanation to the user asynchronously; the permission is
                // requested again once the user confirms.

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.need_location));
                builder.setPositiveButton(getString(R.string.location_settings_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ParkingActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_LOCATION_PERMISSION);
                    }
                });

                builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog connectionErrorAlert = builder.create();
                // Cancel only dismisses, leaving the client null, so startLocationUpdates later
                // resets the view.
                connectionErrorAlert.show();
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The client is connected now, so startLocationUpdates can issue the request.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        // Losing the connection stops updates, resets the view to the full list and disconnects. A
        // later startLocationUpdates reconnects.
        Toast.makeText(context, R.string.location_provider_disabled, Toast.LENGTH_SHORT).show();

        stopLocationUpdates(true);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Timestamp of the latest fix, formatted in the default locale's time style and kept
        // across recreation.
        lastUpdatedTime = DateFormat.getTimeInstance().format(new Date());
        currentLocation = location;
        // A null fix is treated like a lost provider: updates stop, the view resets and the client
        // disconnects.
        if (currentLocation == null) {
            stopLocationUpdates(true);
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
        } else {
            // An online refetch happens only when checkLocationDistance reports no previous fetch
            // or a move over 1000 m.
            if (!checkLocationDistance()) {
                fetchOnlineParkings(location);
            }
            updateParkingList();
            updateCurrentDistance();
        }
    }

    public void openParkingDetails(View view, boolean manual) {
        // Compares by identity to find the bar's key. A view that is not a registered bar opens
        // nothing.
        for (String key : parkingViews.keySet()) {
            if (parkingViews.get(key) == view) {
                storage.loadZone(key);
                view.startAnimation(touchAnimation);

                Intent i = ParkingSession.createParkingIntent(this, key);
                // The manual flag is passed on as PREF_IGNORE_MESSAGES; the long press sets it, a
                // plain tap does not.
                i.putExtra("PREF_IGNORE_MESSAGES", manual);
                // The result comes back through onActivityResult under SHOW_PARKING_DETAILS.
                startActivityForResult(i, SHOW_PARKING_DETAILS);
                break;
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Toast.makeText(context, R.string.location_provider_disabled, Toast.LENGTH_SHORT).show();
        stopLocationUpdates(true);
    }

    protected void stopLocationUpdates(boolean resetView) {
        // The flag is cleared even when the client is null or disconnected. Updates are removed
        // only from a connected client.
        requestingUpdates = false;
        if (mGoogleApiClient != null) {
            if(mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
        // onPause passes false to keep the current bars; provider errors pass true to fall back to
        // the full list.
        if (resetView) {
            resetParkingView();
        }
    }

    /**
     * Set up location updates
     */
    protected void startLocationUpdates() {
        // A null client means permission was not granted, so the view is reset.
        if (mGoogleApiClient == null) {
            Toast.makeText(context, R.string.location_provider_disabled, Toast.LENGTH_SHORT).show();

            stopLocationUpdates(true);
        } else {
            // requestingUpdates prevents a second request when onConnected and onResume both call
            // in.
            if (mGoogleApiClient.isConnected() && !requestingUpdates) {
                requestingUpdates = true;

            /* Create a LocationRequest object and set the parameters
             * for the location updates
             */
                long FASTEST_UPDATE_INTERVAL_MS = 5000;
                long UPDATE_INTERVAL_MS = 10000; // 10 secs
                LocationRequest locationRequest = new LocationRequest();
                // Asks for a fix about every 10 s and accepts them as often as every 5 s, using
                // balanced power priority.
                locationRequest.setInterval(UPDATE_INTERVAL_MS);
                locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_MS);
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            /* Request updates from the LocationServices API
             */
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient,
                        locationRequest,
                        this);

                // Restores the controls hidden by resetParkingView and draws the summary.
                showMainPanels();
            }

            // When disconnected, the view resets and connect starts. onConnected then calls back
            // into this method to issue the request.
            if (!mGoogleApiClient.isConnected()) {
                stopLocationUpdates(true);
                mGoogleApiClient.connect();
                Toast.makeText(context, R.string.location_requested, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void fetchOnlineParkings(Location location) {
        Log.d("getOnlineParkings", "check");
        // fetchIfConnected(false) shows the list when online and hides it silently when offline.
        if (!fetchIfConnected(false)) {
            hideOnlineList();
        } else {
            // The Gson converter is needed because this service returns a typed response, unlike
            // the availability call.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://www.wiki-parking.com/pro/api.php/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            WikiParkingService service = retrofit.create(WikiParkingService.class);

            // Execute the call asynchronously. Get a positive or negative callback.
            service.getParkings(location.getLatitude(), location.getLongitude(), 1000).enqueue(new Callback<WikiParkingResponse>() {
                @Override
                public void onResponse(Call<WikiParkingResponse> call, Response<WikiParkingResponse> response) {
                    WikiParkingResponse w = response.body();
                    // An empty body leaves lastLocation unchanged, so the next fix tries again.
                    if (w == null) {
                        return;
                    }
                    List<WikiParking> wl = w.getParkings();
                    resetOnlineButton();
                    showOnlineParkings(wl);
                    // Recorded only after a successful response, so checkLocationDistance
                    // suppresses refetches until the device moves more than 1000 m from here.
                    lastLocation = location;
                }

                @Override
                public void onFailure(Call<WikiParkingResponse> call, Throwable t) {
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A null result intent is ignored for every request code, including a cancelled plate
        // selection.
        if (intent != null) {
            final String message;
            switch (requestCode) {
                case SHOW_PARKING_DETAILS:
                    if (resultCode == Activity.RESULT_OK) {
                        // On success the chosen zone is remembered, the current position is saved
                        // as the parking spot and geocoding starts.
                        selectedParkingName = intent.getStringExtra("com.talnorio.parkingzone.parking");
                        storage.saveLocation(currentLocation);
                        fetchAddress(currentLocation);
                    }
                    message = intent.getStringExtra("RESULT_MESSAGE");

                    if (message != null && !message.isEmpty()) {
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    // Any details result with an intent marks the data as changed for backup.
                    backupManager.dataChanged();
                    break;
                case SELECT_CAR_PLATE:
                    if (resultCode == Activity.RESULT_OK) {
                        String p = intent.getStringExtra("com.talnorio.parkingzone.plate");
                        // A new valid plate is saved and backed up. An empty plate closes the
                        // activity, and any other invalid value is ignored.
                        if (!p.equals(plate)) {
                            if (ParkingSession.isValidPlate(p)) {
                                plate = p;
                                plateText.setText(plate);
                                ParkingSession.savePlate(this, plate);
                                backupManager.dataChanged();
                            } else {
                                if (p.isEmpty())
                                    finish();
                            }
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED &&
                            preferences.getString("PREF_CAR_PLATE", "").isEmpty()) {
                        finish();
                    }
                    break;
            }
        }
    }

    public void invokeExternalMap(View view) {
        // Does nothing without a saved location, or when no app can open the map URI.
        if (storage.hasLocation()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(storage.getMapUri());
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    public void invokeVehicleSelection(View view) {
        final Intent intent = new Intent(this, VehicleSelectionActivity.class);
        // The chosen plate returns through onActivityResult under SELECT_CAR_PLATE.
        startActivityForResult(intent, SELECT_CAR_PLATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so a permission prompt or dialog can appear right away.
        // The client exists only if permission is already held.
        setupLocationClient();

        final ParkingZonesApplication application = (ParkingZonesApplication) getApplication();
        tracker = application.getTracker();

        // Restored before any view work so the location and request flag are ready for later
        // updates.
        restoreState(savedInstanceState);

        setContentView(R.layout.activity_parking);
        setTitle(R.string.app_name);

        context = this;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Private preferences file holding PREF_CAR_PLATE and PREF_NO_LOCATION.
        preferences = getSharedPreferences("APP", Context.MODE_PRIVATE);
        backupManager = new BackupManager(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        plateText = (TextView) findViewById(R.id.tvPlateNumber);
        markLocationButton = (ImageButton) findViewById(R.id.btnMarkLocation);
        markLocationButton.setOnClickListener(markLocationClickListener);
        showMapButton = (ImageButton) findViewById(R.id.btnShowMap);
        showMapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                invokeExternalMap(clickedView);
            }
        });
        addressLayout = (ViewGroup) findViewById(R.id.layoutAddress);
        addressText = (TextView) findViewById(R.id.tvAddress);
        chronometer = (Chronometer) findViewById(R.id.chrono);
        chronometer.setOnChronometerTickListener(chronoTickListener);
        offlineParkingsLayout = (ViewGroup) findViewById(R.id.layoutOfflineParkings);
        noZonesView = findViewById(R.id.iv_no_parking_zones);
        refreshMessageView = findViewById(R.id.tv_msg_location_refresh);
        noZonesView.setOnClickListener(retryClickListener);
        refreshMessageView.setOnClickListener(retryClickListener);

        onlineParkingsTitle = (ViewGroup) findViewById(R.id.layoutOnlineParkingsTitle);
        updateOnlineButton = (ImageButton) findViewById(R.id.btnUpdateOnlineParkings);

        onlineParkingsTitle.setOnClickListener(onlineClickListener);
        updateOnlineButton.setOnClickListener(onlineClickListener);
        noParkingIcon = findViewById(R.id.iv_no_parkings);
        noParkingText = findViewById(R.id.tv_no_parkings);
        onlineParkingsLayout = (ViewGroup) findViewById(R.id.layoutOnlineParkings);
        touchAnimation = AnimationUtils.loadAnimation(this, R.anim.on_touch);

        // Each zone is built from a string resource and registered by name. A repeated name would
        // replace the earlier bar in both maps.
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_GREEN)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_PLOVDIV)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_BLAGOEVGRAD)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_YAMBOL)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_BURGAS)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_PLEVEN)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_VIDIN)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_RUSE)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_SILISTRA)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_PAZARDZHIK)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_VTARNOVO)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_BLUE_VRACA)));
        addZoneBar(new ParkingZone(getString(R.string.ZONE_GREEN_STZAGORA)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_select_plate:
                // Passes the plate view only to satisfy the View parameter; the argument is not
                // read.
                invokeVehicleSelection(plateText);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops the timer and location updates but keeps the current bars, since resetView is
        // false.
        stopTimer();
        // Stop location updates to save battery, but don't disconnect the GoogleApiClient object.
        stopLocationUpdates(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupLocationClient();
                } else {
                    stopLocationUpdates(true);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh session is loaded on each resume so changes made in other screens show up.
        storage = new ParkingSession(this);
        plate = storage.getPrefsName();

        // Without a plate, only the vehicle selection screen is opened; location updates, the
        // timer and analytics wait for a later resume.
        if (plate == null || plate.isEmpty()) {
            invokeVehicleSelection(plateText);
        } else {
            startLocationUpdates();
            plateText.setText(plate);
            // Reloads the zone chosen in the details screen into the new session.
            if (selectedParkingName != null && !selectedParkingName.isEmpty()) {
                storage.loadZone(selectedParkingName);
            }

            // With no time text but a saved location, the address is still pending, so it is
            // geocoded again. Otherwise the summary is drawn directly.
            if (storage.getTimeText().isEmpty()) {
                if (storage.hasLocation()) {
                    showPendingDistance();
                    fetchAddress(storage.getLocation().toLocation());
                }
            } else {
                updateSummary(storage);
            }

            startTimer();
            tracker.setScreenName("ParkingActivity");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match those read in restoreState.
        savedInstanceState.putBoolean("REQUESTING_LOCATION_UPDATES_KEY", requestingUpdates);
        savedInstanceState.putParcelable("LOCATION_KEY", currentLocation);
        savedInstanceState.putString("LAST_UPDATED_TIME_STRING_KEY", lastUpdatedTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() { // The activity is no longer visible
        final SharedPreferences.Editor editor = preferences.edit();
        // The stored PREF_NO_LOCATION entry is dropped whenever the activity stops; apply writes
        // in the background.
        editor.remove("PREF_NO_LOCATION");
        editor.apply();
        super.onStop();
    }

    public void showDisclaimer(MenuItem item) {
        AlertDialog.Builder alert;

        // Reuses the parking_info layout with only the info text filled in.
        alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_name));
        alert.setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }

        });
        final View infoView = inflater.inflate(R.layout.parking_info, null);
        final TextView tvInfo = (TextView) infoView.findViewById(R.id.txtInfo);

        tvInfo.setText(getString(R.string.disclaimer));

        alert.setView(infoView);

        alert.setCancelable(true);
        alert.show();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Show Disclaimer")
                .build());
    }

    public void showLongInfo(View iconView) {
        iconView.startAnimation(touchAnimation);
        // The icon's parent must be the zone bar, whose tag addZoneBar set to the zone name.
        final String name = (String) ((ViewGroup) iconView.getParent()).getTag(R.id.layoutOfflineParkings);
        final ParkingZone zone = zones.get(name);
        final View infoView = inflater.inflate(R.layout.parking_info, null);
        final TextView tvInfo = (TextView) infoView.findViewById(R.id.txtInfo);
        final TextView tvPhones = (TextView) infoView.findViewById(R.id.txtPhones);
        final TextView tvWeb = (TextView) infoView.findViewById(R.id.txtWeb);

        tvInfo.setText(zone.getInfo());

        String phones = zone.getPhones();
        // Phone and web lines are made visible only when non-empty; otherwise they keep the
        // layout's visibility.
        if (phones != null && !phones.isEmpty()) {
            tvPhones.setText(phones);
            tvPhones.setVisibility(View.VISIBLE);
        }

        String web = zone.getWeb();
        if (web != null && !web.isEmpty()) {
            tvWeb.setText(web);
            tvWeb.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(zone.getTitle());
        alert.setView(infoView);
        alert.setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setCancelable(true);
        alert.show();
    }
}
