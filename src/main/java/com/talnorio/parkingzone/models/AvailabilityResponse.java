/*
 * Decodes an availability body that arrives as a quoted, escaped JSON string into a list of
 * Availability entries.
 */
package com.talnorio.parkingzone.models;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityResponse {

    List<Availability> parkingRes = new ArrayList<>();

    public static AvailabilityResponse stringToJson(String availabilityResponse) {
        Gson g = new GsonBuilder().create();
        AvailabilityResponse a = new AvailabilityResponse();
        // remove bad symbols from web response
        String valuationsString = availabilityResponse.substring(1, availabilityResponse.length() - 1);
        valuationsString = valuationsString.replace("\\\"", "\"");

        // On a parse failure the error is logged, and the empty instance created above is
        // returned.
        try {
            a = g.fromJson(valuationsString, AvailabilityResponse.class);
        } catch (Exception e) {
            Log.e("GSON", e.getMessage());
        }

        return a;
    }

    public List<Availability> getParkingRes() {
        return parkingRes;
    }
}
