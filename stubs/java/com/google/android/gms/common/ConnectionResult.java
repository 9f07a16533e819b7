package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (stubs/): handed to OnConnectionFailedListener
 * when the device has no location service.
 */
public class ConnectionResult {
}
