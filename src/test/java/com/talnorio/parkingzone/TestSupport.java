package com.talnorio.parkingzone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the app's clock, its zones, a started main screen and fed locations.
 */
final class TestSupport {
    static final TimeZone MACHINE_ZONE = TimeZone.getDefault();

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ParkingZone zone(String name) {
        return new ParkingZone(app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName())));
    }

    /**
     * Moves the local clock, through the default time zone, to the first half hour within 20 days
     * at which the condition holds, so that a test passes at any hour and on any day.
     */
    static void shiftClockUntil(BooleanSupplier condition) {
        for (int halfHours = 0; halfHours < 20 * 48; halfHours++) {
            TimeZone.setDefault(new SimpleTimeZone(halfHours * 30 * 60 * 1000, "SHIFTED"));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("no such time within 20 days");
    }

    static void restoreClock() {
        TimeZone.setDefault(MACHINE_ZONE);
    }

    /**
     * Lets the device's elapsed time run on, past the windows of an earlier availability check.
     */
    static void deviceOnForMinutes(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    static ActivityController<ParkingActivity> startWithPlate(String plate) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ParkingSession.savePlate(app(), plate);
        return Robolectric.buildActivity(ParkingActivity.class).setup();
    }

    /**
     * A fix of now, accurate to 20 m.
     */
    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Reports a fix after the location request's interval has passed.
     */
    static void feedLocation(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for answers that come from another thread.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Robolectric leaves windows reported as gone; a shown window lets the chronometers tick.
     */
    static void showWindow(Activity activity) {
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    static View bar(Activity activity, String zoneTitle) {
        ViewGroup bars = (ViewGroup) activity.findViewById(R.id.layoutOfflineParkings);
        for (int i = 0; i < bars.getChildCount(); i++) {
            View bar = bars.getChildAt(i);
            if (zoneTitle.equals(((TextView) bar.findViewById(R.id.tvTitle)).getText().toString())) {
                return bar;
            }
        }
        throw new AssertionError("no bar " + zoneTitle);
    }

    /**
     * Hands the result of the activity started last back to the main screen, as the system does:
     * onActivityResult comes before onResume.
     */
    static void returnResult(ActivityController<ParkingActivity> controller, Intent started, Activity finished) {
        controller.pause();
        shadowOf(controller.get()).receiveResult(started, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        controller.resume();
    }
}
