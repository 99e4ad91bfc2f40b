/*
 * Each call starts one thread that obtains a token for the sender id, builds a request with action
 * "regid", the given number and pin, and the token, and hands it to the activity's Volley queue
 * under PUSH_REGISTRATION. If obtaining the token fails, the error is logged and no request is
 * sent. Nothing here stores the token or avoids registering again.
 */
package com.elsario.push;

import android.net.Uri;
import android.util.Log;

import com.elsario.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets this device's push token off the main thread and sends it to the server with the user's
 * number and pin, so that the server can reach the user.
 */
public class PushRegistrator {

    /**
     * Tag under which the registration answer reaches the registered Volley listener.
     */
    public static final String PUSH_REGISTRATION = "PUSH_REGISTRATION";
    private static final String SENDER_ID = "taxi-push";

    private MainActivity mainActivity;

    public PushRegistrator(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Number and pin are sent as given, not read from DataStorage.
     */
    public void registerPushNotifications(final String number, final String pin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking network call, the reason this runs off the main thread.
                    String token = GoogleCloudMessaging.getInstance(mainActivity).register(SENDER_ID);
                    String url = Uri.parse("https://customers.example/develop/scripts/elsario2/register.php?").buildUpon()
                        .appendQueryParameter("action", "regid")
                        .appendQueryParameter("number", number)
                        .appendQueryParameter("userpin", pin)
                        .appendQueryParameter("regid", token)
                        .build().toString();
                    // makeRequest is called from this worker thread, not the main thread.
                    mainActivity.volleyRequests.makeRequest(PUSH_REGISTRATION, url, 10000);
                } catch (IOException e) {
                    Log.e("com.autotaxi", "push registration: " + e);
                }
            }
        }).start();
    }
}
