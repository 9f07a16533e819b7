/*
 * Gson model wrapping the parkings array; the list starts empty when the key is absent.
 */
package com.talnorio.parkingzone.models;

import java.util.ArrayList;
import java.util.List;

public class WikiParkingResponse {

    List<WikiParking> parkings = new ArrayList<>();

    public List<WikiParking> getParkings() {
        return parkings;
    }
}
