/*
 * Stand-in for Google Play services (com.google.android.gms), which is not served and would need
 * a Play services app on the device: the status codes that LaunchFragment reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
