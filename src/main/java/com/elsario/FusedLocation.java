/*
 * Builds a high-accuracy location request and a Play services client for the location API,
 * connects it, and subscribes this object to location updates once the connection is up. Each fix
 * goes to the listener set with setListener. initiateLocationProcess must run first, because
 * connect and disconnect both use the client it creates. disconnectGoogleApiClient drops the
 * subscription before disconnecting, and a later connectGoogleApiClient subscribes again through
 * onConnected.
 */
package com.elsario;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Receives the device's location from the fused location provider while the app is in the
 * foreground and hands every fix to its LocationDataListener.
 */
public class FusedLocation implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Fixes are requested every 10 s, but ones obtained for other apps may be delivered as often
     * as every 5 s.
     */
    private static final long UPDATE_INTERVAL = 10000;
    private static final long FASTEST_INTERVAL = 5000;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private LocationDataListener listener;

    public void setListener(LocationDataListener listener) {
        this.listener = listener;
    }

    public void initiateLocationProcess(Context context) {
        locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL);
        googleApiClient = new GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .build();
        // The connection is asynchronous; updates start only when onConnected is called back.
        connectGoogleApiClient();
    }

    public void connectGoogleApiClient() {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    public void disconnectGoogleApiClient() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs after every successful connect, so a reconnect after disconnectGoogleApiClient
        // restores the subscription.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive before a listener is set are dropped, not queued.
        if (listener != null) {
            listener.onNewLocationData(location);
        }
    }

    public interface LocationDataListener {
        void onNewLocationData(Location mostRecentLocation);
    }
}
