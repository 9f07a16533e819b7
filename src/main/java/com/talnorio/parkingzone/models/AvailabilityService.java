/*
 * Retrofit interface that fetches parkingDiv/ and returns the raw body unparsed, so the caller
 * must decode it.
 */
package com.talnorio.parkingzone.models;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AvailabilityService {
    @SuppressWarnings("EmptyMethod") // inflated by library
    @GET("parkingDiv/")
    Call<ResponseBody> getAvailability();
}
