/*
 * Drives the confirmation screen from the main screen as a user would. A tap or a long press on
 * the zone's bar makes the main screen start the screen for a result; open builds it from that
 * intent, and confirm hands its result back. The first test follows a session from its first unit,
 * through the running countdown, to a second unit. The second test checks the refusal at the zone
 * maximum and a plain tap outside work time. Each test moves the clock to a fitting moment, and
 * the clock is restored after each test so that the shift does not reach the next one.
 */
package com.talnorio.parkingzone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static com.talnorio.parkingzone.TestSupport.app;
import static com.talnorio.parkingzone.TestSupport.bar;
import static com.talnorio.parkingzone.TestSupport.feedLocation;
import static com.talnorio.parkingzone.TestSupport.returnResult;
import static com.talnorio.parkingzone.TestSupport.shiftClockUntil;
import static com.talnorio.parkingzone.TestSupport.showWindow;
import static com.talnorio.parkingzone.TestSupport.startWithPlate;
import static com.talnorio.parkingzone.TestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest {
    /**
     * The bar is found by this title, so it must match what the main screen shows for the zone.
     */
    private static final String BLUE = "Синя зона – София";

    @After
    public void restoreClock() {
        TestSupport.restoreClock();
    }

    /**
     * Taps the zone's bar (or long-presses its button) and opens the confirmation screen that
     * the main screen starts.
     */
    private static ConfirmationActivity open(ActivityController<ParkingActivity> main, boolean longPress) {
        View zoneButton = bar(main.get(), BLUE).findViewById(R.id.btnZone);
        if (longPress) {
            zoneButton.performLongClick();
        } else {
            zoneButton.performClick();
        }
        // peek leaves the request queued, so confirm can still take it and answer it with the
        // screen's result.
        Intent started = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals("ZONE_BLUE", started.getStringExtra("com.talnorio.parkingzone.parking"));
        // setup runs onCreate, so outside work time a plain tap has already finished the screen
        // when this returns.
        return Robolectric.buildActivity(ConfirmationActivity.class, started).setup().get();
    }

    /**
     * Taps confirm and hands the screen's result back to the main screen.
     */
    private static void confirm(ActivityController<ParkingActivity> main, ConfirmationActivity confirmation) {
        confirmation.confirmParking(null);
        returnResult(main, shadowOf(main.get()).getNextStartedActivityForResult().intent, confirmation);
    }

    @Test
    public void confirmingSendsSmsStartsAndExtendsTheSessionUpToTheZoneMaximum() throws InterruptedException {
        // Open now and for the next two hours, so the session is in work time all along.
        shiftClockUntil(() -> {
            Calendar later = Calendar.getInstance();
            later.add(Calendar.HOUR_OF_DAY, 2);
            return zone("ZONE_BLUE").isWorkTime(null) && zone("ZONE_BLUE").isWorkTime(later);
        });
        // With the permission granted, confirmParking sends at once instead of asking for it.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        ActivityController<ParkingActivity> main = startWithPlate("CA1234BX");
        // The fix is fed before the screen is opened; the session started below stores it, and its
        // latitude is checked as 42.6977.
        feedLocation(42.6977, 23.3219);

        ConfirmationActivity confirmation = open(main, false);
        assertFalse(confirmation.isFinishing());
        assertEquals("CA1234BX", ((TextView) confirmation.findViewById(R.id.tvPlate)).getText().toString());
        confirm(main, confirmation);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS goes to the zone's number, and its body is the plate alone.
        assertEquals("1302", sms.getDestinationAddress());
        assertEquals("CA1234BX", sms.getText());
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());

        // A null plate reads back the session saved for the zone instead of starting a new one.
        ParkingSession session = new ParkingSession(app(), null, "ZONE_BLUE");
        assertTrue(session.isActive());
        // One unit is an hour: 60 × 60 = 3600 s.
        assertEquals(60 * 60, session.getDurationSeconds());
        assertEquals(42.6977, session.getLocation().getLatitude(), 1e-4);
        View bar = bar(main.get(), BLUE);
        // Showing the window and idling for two seconds lets the bar's timer fill in the end time
        // and the remaining time.
        showWindow(main.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView end = (TextView) bar.findViewById(R.id.tvEndTime);
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(ParkingActivity.TIME_FORMAT.format(session.getEndCalendar().getTime()), end.getText().toString());
        String remaining = ((TextView) bar.findViewById(R.id.tvRemainingTime)).getText().toString();
        // Just after buying an hour, the remaining time reads 00:5m:ss, for example 00:59:58.
        assertTrue(remaining, remaining.matches("00:5\\d:[0-5]\\d"));
        Thread.sleep(1100); // the session's times are the wall clock's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(remaining.equals(((TextView) bar.findViewById(R.id.tvRemainingTime)).getText().toString()));

        // A second confirmation adds one unit to the running session, so the duration becomes 7200
        // s.
        confirm(main, open(main, false));
        assertEquals(2 * 60 * 60, new ParkingSession(app(), null, "ZONE_BLUE").getDurationSeconds());
    }

    @Test
    public void refusesOverTheZoneMaximumAndAPlainTapOutsideWorkTime() {
        shiftClockUntil(() -> zone("ZONE_BLUE").isWorkTime(null));
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        // The session already holds the zone's maximum of two units.
        new ParkingSession(app(), "CA1234BX", "ZONE_BLUE").startParking("ZONE_BLUE", 2 * 60 * 60 * 1000L, 0).saveSession();
        ActivityController<ParkingActivity> main = startWithPlate("CA1234BX");

        ConfirmationActivity confirmation = open(main, false);
        // The session holds 7200 s, and isOverLimit(7,200,000 ms) refuses before any SMS is sent
        // or permission is checked.
        confirm(main, confirmation);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirmation).getResultCode());
        // The main screen shows the returned message as a toast.
        assertEquals(app().getString(R.string.msg_max_reached), ShadowToast.getTextOfLatestToast());

        // The zone is closed now and does not open again later today, so no start can be put off
        // until it opens.
        shiftClockUntil(() -> !zone("ZONE_BLUE").isWorkTime(null) && !zone("ZONE_BLUE").hasOpenWindow());
        confirmation = open(main, false);
        // A plain tap finishes the screen inside onCreate and returns the status in
        // RESULT_MESSAGE.
        assertTrue(confirmation.isFinishing());
        assertEquals(app().getString(R.string.msg_not_in_worktime),
                shadowOf(confirmation).getResultIntent().getStringExtra("RESULT_MESSAGE"));
        // This drops the request from the last tap, so the next peek sees the one made by the long
        // press.
        shadowOf(main.get()).getNextStartedActivityForResult();
        // A long press sets PREF_IGNORE_MESSAGES, so the screen stays open outside work time.
        assertFalse(open(main, true).isFinishing());
    }
}
