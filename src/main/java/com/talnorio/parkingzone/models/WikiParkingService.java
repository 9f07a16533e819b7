/*
 * Retrofit GET to Parkings that sends lat, lon and radius as query parameters and decodes the
 * result into WikiParkingResponse.
 */
package com.talnorio.parkingzone.models;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WikiParkingService {
    @GET("Parkings")
    Call<WikiParkingResponse> getParkings(
            @Query("lat") double lat,
            @Query("lon") double lon,
            @Query("radius") Integer radius
    );
}
