package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play services' LocationListener (stubs/).
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
