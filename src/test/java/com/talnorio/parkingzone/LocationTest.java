/*
 * Checks how location fixes and the location permission shape the main screen. This covers how the
 * zone bars are ranked, the distance to a marked spot, the address lookup, opening a map, and the
 * path after a refusal. Fixes come through TestSupport.feedLocation, and the bars are read
 * straight after each feed. The address lookup finishes later, so it is awaited with idleUntil.
 * The clock shift used by the first test is undone after every test.
 */
package com.talnorio.parkingzone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.talnorio.parkingzone.TestSupport.app;
import static com.talnorio.parkingzone.TestSupport.feedLocation;
import static com.talnorio.parkingzone.TestSupport.idleUntil;
import static com.talnorio.parkingzone.TestSupport.shiftClockUntil;
import static com.talnorio.parkingzone.TestSupport.startWithPlate;
import static com.talnorio.parkingzone.TestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Both location permissions are denied and then granted together in the refusal test.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @After
    public void restoreClock() {
        TestSupport.restoreClock();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(View bar) {
        return ((TextView) bar.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void fixesRankTheTwoNearestZonesAndShowTheDistanceToTheSpot() {
        shiftClockUntil(() -> zone("ZONE_BLUE").isWorkTime(null));
        // A spot saved before start makes the screen show the distance to it once a fix comes, 1xx
        // m from the point fed below.
        new ParkingSession(app(), "CA1234BX").saveLocation(TestSupport.location(42.6990, 23.3230));
        ActivityController<ParkingActivity> main = startWithPlate("CA1234BX");
        Activity activity = main.get();
        ViewGroup bars = (ViewGroup) activity.findViewById(R.id.layoutOfflineParkings);
        // With no fix yet, all 14 zone bars are listed.
        assertEquals(14, bars.getChildCount());

        feedLocation(42.6977, 23.3219);
        // A fix leaves only the two nearest zones. The zone holding the point is opaque and shows
        // a distance; the next one is marked as outside, with its distance in red.
        assertEquals(2, bars.getChildCount());
        View inside = bars.getChildAt(0);
        assertEquals(zone("ZONE_BLUE").getTitle(), title(inside));
        assertEquals(1f, inside.getAlpha(), 0);
        // The distance is shown in metres with the fix's accuracy of 20 m.
        assertTrue(((TextView) inside.findViewById(R.id.tvDistance)).getText().toString().matches("\\d+м ±20м"));
        View outside = bars.getChildAt(1);
        assertEquals(zone("ZONE_GREEN").getTitle(), title(outside));
        assertTrue(((TextView) outside.findViewById(R.id.tvShortInfo)).getText().toString()
                .startsWith(app().getString(R.string.location_outside_of_zone)));
        assertEquals(Color.RED, ((TextView) outside.findViewById(R.id.tvDistance)).getCurrentTextColor());
        assertTrue(text(activity, R.id.tvCurrentDistance).matches("До колата: 1\\d\\dм ±20м"));

        // A fix far from every zone still leaves two bars, but dims both to 0.6 alpha.
        feedLocation(45.0, 20.0);
        assertEquals(0.6f, bars.getChildAt(0).getAlpha(), 0.001);
        assertEquals(0.6f, bars.getChildAt(1).getAlpha(), 0.001);

        // Paused, the screen gets no updates.
        main.pause();
        // After pause, a fix back inside the zone leaves the bar dimmed, which shows that updates
        // no longer reach the screen.
        feedLocation(42.6977, 23.3219);
        assertEquals(0.6f, bars.getChildAt(0).getAlpha(), 0.001);
    }

    /**
     * The device's geocoder, which knows one address.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The field is static, so the test can set the answer before the activity makes its own
         * Geocoder; the same list comes back for any coordinates.
         */
        static List<Address> addresses;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void markingTheSpotShowsItsAddressAndOpensItInAMapApp() throws InterruptedException {
        Address address = new Address(new Locale("bg", "BG"));
        address.setAddressLine(0, "бул. Витоша 1");
        address.setAddressLine(1, "1000 София");
        address.setLocality("София");
        DeviceGeocoder.addresses = Collections.singletonList(address);
        // Registers an activity that handles ACTION_VIEW with geo: data, so the map intent has
        // something on the device to resolve to.
        ComponentName maps = new ComponentName("org.maps", "org.maps.MapActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(maps, geo);
        Activity activity = startWithPlate("CA1234BX").get();

        feedLocation(42.6977, 23.3219);
        activity.findViewById(R.id.btnMarkLocation).performClick();
        // The text ends with the first address line and the locality joined by a comma; the second
        // line is not part of it.
        idleUntil(() -> text(activity, R.id.tvAddress).endsWith("бул. Витоша 1, София"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAddress).getVisibility());

        activity.findViewById(R.id.btnShowMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The data is a geo URI that starts with the fix's latitude and holds its longitude after
        // a comma.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:42.6977"));
        assertTrue(map.getDataString(), map.getDataString().contains(",23.3219"));
    }

    @Test
    public void refusedPermissionResetsTheViewAndAnUnknownAddressShowsTheCoordinates() throws InterruptedException {
        // With this set, the screen shows its rationale dialog before it asks for the permission.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        ParkingSession.savePlate(app(), "CA1234BX");
        ActivityController<ParkingActivity> main = Robolectric.buildActivity(ParkingActivity.class).setup();
        ParkingActivity activity = main.get();

        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app().getString(R.string.need_location), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button makes the request with code 100, which is the code answered
        // below.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // When both are denied, the mark button and the online title are hidden, and all 14 zones
        // are listed.
        activity.onRequestPermissionsResult(100, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, activity.findViewById(R.id.btnMarkLocation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutOnlineParkingsTitle).getVisibility());
        assertEquals(14, ((ViewGroup) activity.findViewById(R.id.layoutOfflineParkings)).getChildCount());

        shadowOf(app()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(100, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After the grant, pause and resume let the next fix reach the screen and cut the list to
        // two bars.
        main.pause().resume();
        feedLocation(42.6977, 23.3219);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.layoutOfflineParkings)).getChildCount());

        activity.findViewById(R.id.btnMarkLocation).performClick();
        // Without the geocoder shadow no address is found, so the text falls back to the unknown
        // message followed by the coordinates.
        idleUntil(() -> text(activity, R.id.tvAddress).contains(app().getString(R.string.msg_location_unknown)));
        assertTrue(text(activity, R.id.tvAddress).contains("(lat: 42.6977, lon: 23.3219)"));
    }
}
