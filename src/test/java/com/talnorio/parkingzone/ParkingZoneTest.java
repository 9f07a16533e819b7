/*
 * Builds ParkingZone objects from the JSON in the app's string resources and checks required keys,
 * the JSON round trip, holidays against work time, the fence and the distance to its border, the
 * unit limit and a sub-zone's free spots. green() hands that JSON back as a JSONObject so a check
 * can change a key before building a zone.
 */
package com.talnorio.parkingzone;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.Calendar;

import static com.talnorio.parkingzone.TestSupport.app;
import static com.talnorio.parkingzone.TestSupport.location;
import static com.talnorio.parkingzone.TestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ParkingZoneTest {
    private static JSONObject green() throws JSONException {
        return new JSONObject(app().getString(R.string.ZONE_GREEN));
    }

    /**
     * Month is zero-based like the Calendar constants; set leaves seconds and milliseconds at the
     * current time's values.
     */
    private static Calendar noon(int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, month, day, 12, 0);
        return calendar;
    }

    @Test
    public void everyKeyButAvailabilityIsRequired() throws JSONException {
        // Green lacks availability support while blue has it; removing the required fence key must
        // make the constructor throw InvalidParameterException.
        assertFalse(new ParkingZone(green().toString()).supportsAvailability());
        assertTrue(zone("ZONE_BLUE").supportsAvailability());
        JSONObject noFence = green();
        noFence.remove("fence");
        try {
            new ParkingZone(noFence.toString());
            fail();
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void aZoneReadsBackWhatItWrites() {
        ParkingZone blue = zone("ZONE_BLUE");
        assertEquals(blue.toString(), new ParkingZone(blue.toString()).toString());
    }

    @Test
    public void aHolidayOverridesWorkTime() {
        // 10 April 2026 is a Friday and a holiday of every zone; the 9th is a Thursday.
        ParkingZone blue = zone("ZONE_BLUE");
        assertTrue(blue.isWorkTime(noon(Calendar.APRIL, 9)));
        assertFalse(blue.isWorkTime(noon(Calendar.APRIL, 10)));
    }

    @Test
    public void insideTheFenceAndTheDistanceToItsBorder() throws JSONException {
        ParkingZone blue = zone("ZONE_BLUE");
        // Longitude 23.3400, about 0.018° further east, is outside the blue fence; a null location
        // counts as outside rather than throwing.
        assertTrue(blue.isInsideZone(location(42.6977, 23.3219)));
        assertFalse(blue.isInsideZone(location(42.6977, 23.3400)));
        assertFalse(blue.isInsideZone(null));

        JSONObject square = green();
        // A closed ring of space-separated longitude,latitude pairs, first point repeated last,
        // forming a 0.01° square.
        square.put("fence", "23.30,42.70 23.31,42.70 23.31,42.71 23.30,42.71 23.30,42.70");
        float[] expected = new float[1];
        // The point lies 0.01° east of the east edge at the square's middle latitude, so the
        // nearest border point is 42.705, 23.31, about 820 m away; the 2% tolerance allows for a
        // different distance formula.
        Location.distanceBetween(42.705, 23.31, 42.705, 23.32, expected);
        float distance = new ParkingZone(square.toString()).distanceToBorder(location(42.705, 23.32));
        assertEquals(expected[0], distance, expected[0] * 0.02);
    }

    @Test
    public void oneMoreUnitMayNotPassTheMaximum() {
        // One hour units, two at most.
        ParkingZone blue = zone("ZONE_BLUE");
        assertFalse(blue.isOverLimit(60 * 60 * 1000L));
        assertTrue(blue.isOverLimit(60 * 60 * 1000L + 1));
    }

    @Test
    public void freePlacesAreANumberFullOrFree() {
        ParkingZone.SubZone center = zone("ZONE_BLUE").getSubZone("A1");
        // Free spots arrive as text: a number is kept, lower-case full gives 0, upper-case FREE
        // gives -1, and any other word throws NumberFormatException.
        center.setFreeSpots("12");
        assertEquals(12, center.getFreeSpots());
        center.setFreeSpots("full");
        assertEquals(0, center.getFreeSpots());
        center.setFreeSpots("FREE");
        assertEquals(-1, center.getFreeSpots());
        try {
            center.setFreeSpots("many");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
