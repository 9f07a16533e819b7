/*
 * Checks the main screen at start-up. With a plate saved it shows that plate and one bar per zone,
 * each with a four-digit button, a title and a status line. With no plate it opens plate selection
 * and closes if that is cancelled.
 */
package com.talnorio.parkingzone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talnorio.parkingzone.TestSupport.app;
import static com.talnorio.parkingzone.TestSupport.bar;
import static com.talnorio.parkingzone.TestSupport.shiftClockUntil;
import static com.talnorio.parkingzone.TestSupport.startWithPlate;
import static com.talnorio.parkingzone.TestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void restoreClock() {
        // TimeZone.setDefault is global to the JVM, so without this the shifted zone from
        // shiftClockUntil would stay in force for every later test.
        TestSupport.restoreClock();
    }

    @Test
    public void startShowsPlateAndOneBarPerZone() {
        // Saturday noon: the Sofia blue zone works, the green one does not open that day.
        shiftClockUntil(() -> zone("ZONE_BLUE").isWorkTime(null)
                && !zone("ZONE_GREEN").isWorkTime(null) && !zone("ZONE_GREEN").hasOpenWindow());
        // startWithPlate grants fine location permission and saves the plate before building the
        // activity, so the screen opens on the zone list and not on plate selection.
        Activity activity = startWithPlate("CA1234BX").get();

        assertEquals("CA1234BX", ((TextView) activity.findViewById(R.id.tvPlateNumber)).getText().toString());
        ViewGroup bars = (ViewGroup) activity.findViewById(R.id.layoutOfflineParkings);
        // Exactly 14 zone bars are expected; adding or removing a zone changes this count.
        assertEquals(14, bars.getChildCount());
        String closed = app().getString(R.string.msg_not_in_worktime);
        String soon = app().getString(R.string.msg_not_in_worktime_but_soon);
        for (int i = 0; i < bars.getChildCount(); i++) {
            View bar = bars.getChildAt(i);
            // Every button shows exactly four digits, and every status is either an SMS line or
            // one of the two not-in-work-time messages.
            assertTrue(((Button) bar.findViewById(R.id.btnZone)).getText().toString().matches("\\d{4}"));
            assertTrue(((TextView) bar.findViewById(R.id.tvTitle)).getText().length() > 0);
            String status = ((TextView) bar.findViewById(R.id.tvShortInfo)).getText().toString();
            assertTrue(status, status.startsWith("SMS ") || status.equals(closed) || status.equals(soon));
        }
        View blue = bar(activity, "Синя зона – София");
        // Blue's status begins with its SMS number, unit minutes and price; green shows the plain
        // closed message, not the soon one, because the chosen time has no open window for it.
        assertTrue(((TextView) blue.findViewById(R.id.tvShortInfo)).getText().toString().startsWith("SMS 1302: 60 мин. за 3.00 лв."));
        View green = bar(activity, "Зелена зона – София");
        assertEquals(closed, ((TextView) green.findViewById(R.id.tvShortInfo)).getText().toString());
    }

    @Test
    public void firstStartWithoutPlateOpensPlateSelectionAndCancellingCloses() {
        // No plate is saved and no permission granted, so the activity starts plate selection for
        // a result at once.
        Activity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();

        Intent selection = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VehicleSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // Cancelling selection with no plate to fall back on must finish the main screen.
        shadowOf(activity).receiveResult(selection, Activity.RESULT_CANCELED, new Intent());
        assertTrue(activity.isFinishing());
    }
}
