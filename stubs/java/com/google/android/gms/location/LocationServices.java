/*
 * Stand-in for Google Play services' location client (com.google.android.gms.location), which is
 * not served and would need a Play services app on the device.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
