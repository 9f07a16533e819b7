/*
 * Checks point parsing, distance formatting and the unwrapping of availability answers, with no
 * screen involved.
 */
package com.talnorio.parkingzone;

import com.talnorio.parkingzone.models.AvailabilityResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeoPointTest {
    @Test
    public void pointsAreReadLongitudeFirst() {
        // The string holds the longitude first and the latitude second.
        GeoPoint point = new GeoPoint("23.3219,42.6977");
        assertEquals(42.6977, point.getLatitude(), 1e-9);
        assertEquals(23.3219, point.getLongitude(), 1e-9);
    }

    @Test
    public void distancesInMetresKilometresOrNotAvailable() {
        // Below 1 km the distance is shown in metres with the accuracy; 2500 m gives km with two
        // decimals; 12400 m drops both the decimals and the accuracy. A negative distance or a
        // zero accuracy gives N/A.
        assertEquals("500м ±10м", GeoPoint.formatDistance(500, 10));
        assertEquals("2.50км ±10м", GeoPoint.formatDistance(2500, 10));
        assertEquals("12км", GeoPoint.formatDistance(12400, 10));
        assertEquals("N/A", GeoPoint.formatDistance(-1, 10));
        assertEquals("N/A", GeoPoint.formatDistance(500, 0));
    }

    @Test
    public void availabilityAnswersAreUnwrappedAndBrokenOnesGiveNoPlaces() {
        // The answer is JSON packed inside a JSON string, so it is unquoted before it is parsed.
        // An answer that is not JSON gives an empty list, not an exception.
        AvailabilityResponse response = AvailabilityResponse.stringToJson(
                "\"{\\\"parkingRes\\\":[{\\\"freePlaces\\\":\\\"12\\\",\\\"code\\\":\\\"A1\\\"}]}\"");
        assertEquals("A1", response.getParkingRes().get(0).getCode());
        assertEquals("12", response.getParkingRes().get(0).getFreePlaces());
        assertTrue(AvailabilityResponse.stringToJson("\"<html>error</html>\"").getParkingRes().isEmpty());
    }
}
