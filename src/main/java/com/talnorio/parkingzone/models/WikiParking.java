/*
 * Gson model of one parking site. The field initializers serve as defaults when the JSON omits a
 * key.
 */
package com.talnorio.parkingzone.models;

import com.google.gson.annotations.SerializedName;

public class WikiParking {
    Double distance = 0D;
    /**
     * Coordinates have no default, so they are null when absent.
     */
    Double lat;
    Double lon;
    String name = "";

    /**
     * The JSON key "addr" fills this field.
     */
    @SerializedName("addr")
    String address = "N/A";
    String type = "N/A";
    String facility = "n/A";
    String capacity = "0";

    public String getAddress() {
        return address;
    }

    public String getCapacity() {
        return capacity;
    }

    public Double getDistance() {
        return distance;
    }

    public String getFacility() {
        return facility;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
