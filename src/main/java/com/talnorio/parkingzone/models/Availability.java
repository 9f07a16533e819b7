/*
 * Gson-filled model of one availability entry, holding a free-places count and a code, both kept
 * as strings.
 */
package com.talnorio.parkingzone.models;

@SuppressWarnings("unused")
public class Availability {
    String freePlaces;
    String code;

    public String getFreePlaces() {
        return freePlaces;
    }

    public void setFreePlaces(String freePlaces) {
        this.freePlaces = freePlaces;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
