/*
 * Stand-in for Google Play services' location client (com.google.android.gms.location), which is
 * not served.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
