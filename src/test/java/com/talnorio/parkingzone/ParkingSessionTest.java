/*
 * Runs ParkingSession under Robolectric against the app's own shared preferences: plate checks,
 * saving a session and loading it back by plate and zone, extending it by a unit, delayed and
 * already-ended sessions, and whether a repeated location fix keeps the stored time and address.
 */
package com.talnorio.parkingzone;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talnorio.parkingzone.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParkingSessionTest {
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Overrides the current time that TestSupport.location stamps, so two fixes at one spot can
     * differ only in time.
     */
    private static Location point(double lat, double lon, long time) {
        Location location = TestSupport.location(lat, lon);
        location.setTime(time);
        return location;
    }

    @Test
    public void platesAreFourToNineCapitalsOrDigits() {
        // The passing eight- and four-character plates and the failing three- and ten-character
        // ones set the length at 4 to 9; lower case and null give false rather than being
        // normalized or throwing.
        assertTrue(ParkingSession.isValidPlate("CA1234BX"));
        assertTrue(ParkingSession.isValidPlate("A123"));
        assertFalse(ParkingSession.isValidPlate("A12"));
        assertFalse(ParkingSession.isValidPlate("CA1234BXYZ"));
        assertFalse(ParkingSession.isValidPlate("ca1234bx"));
        assertFalse(ParkingSession.isValidPlate(null));
    }

    @Test
    public void aSessionIsSavedLoadedAndExtendedByOneUnit() {
        new ParkingSession(app(), "CA1234BX").startParking("ZONE_BLUE", HOUR, 0).saveSession();
        ParkingSession loaded = new ParkingSession(app(), "CA1234BX", "ZONE_BLUE");
        assertTrue(loaded.isActive());
        long start = loaded.getStartMillis();
        assertEquals(start + HOUR, loaded.getEndMillis());

        // A second startParking on the loaded session, with a 30-minute third argument, keeps the
        // start and moves the end from start + 1 h to start + 2 h.
        loaded.startParking("ZONE_BLUE", HOUR, 30 * 60 * 1000L).saveSession();
        loaded = new ParkingSession(app(), "CA1234BX", "ZONE_BLUE");
        assertEquals(start, loaded.getStartMillis());
        assertEquals(start + 2 * HOUR, loaded.getEndMillis());
        assertEquals("CA1234BX", ParkingSession.getSavedPlate(app()));
    }

    @Test
    public void aDelayedStartAndAnEndedSession() {
        // A 30-minute third argument puts the start ahead of now, so the session is active yet its
        // elapsed seconds are below -1740.
        ParkingSession later = new ParkingSession(app(), "CA1234BX").startParking("ZONE_GREEN", HOUR, 30 * 60 * 1000L);
        assertTrue(later.isActive());
        assertTrue(later.getElapsedSeconds() < -29 * 60);

        // One second of parking that began five seconds ago is over, and the remaining seconds
        // come out as 0, not negative.
        ParkingSession ended = new ParkingSession(app(), "CA1234BX").startParking("ZONE_GREEN", 1000, -5000);
        assertEquals(0, ended.getRemainingSeconds());
        // Writes the zone's entry in the plate-named preferences file by hand, bypassing
        // saveSession, and expects the session loaded from it to be inactive.
        app().getSharedPreferences("CA1234BX", Context.MODE_PRIVATE).edit().putString("ZONE_GREEN", "1000;5000").commit();
        assertFalse(new ParkingSession(app(), "CA1234BX", "ZONE_GREEN").isActive());
    }

    @Test
    public void anUnchangedSpotKeepsItsTimeAndAddress() {
        ParkingSession session = new ParkingSession(app(), "CA1234BX");
        session.saveLocation(point(42.6977, 23.3219, 1000));
        session.setAddress("бул. Витоша 1, София");
        // Same coordinates 99,000,000 ms (27.5 h) later: the time text still carries the 1970 date
        // of the first fix and still ends with the address.
        session.saveLocation(point(42.6977, 23.3219, 99000000));
        String kept = session.getTimeText();
        assertTrue(kept, kept.contains("(01.01.1970)") && kept.endsWith("бул. Витоша 1, София"));

        // About 0.0013° north and 0.0011° east counts as a new spot, so the address is dropped and
        // N/A ends the text.
        session.saveLocation(point(42.6990, 23.3230, 99000000));
        assertTrue(session.getTimeText().endsWith("N/A"));
    }
}
