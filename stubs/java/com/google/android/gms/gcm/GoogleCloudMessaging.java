/*
 * Stand-in for Google's push client (com.google.android.gms.gcm), which is not served and whose
 * service cannot be had here. register() hands out this install's token for the sender: a digest
 * of the app's package, the sender and an id made once per install.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences preferences = context.getSharedPreferences("gcm.standin", Context.MODE_PRIVATE);
        String installId = preferences.getString("install", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("install", installId).apply();
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String source = context.getPackageName() + ':' + String.join(",", senderIds) + ':' + installId;
            return Base64.encodeToString(digest.digest(source.getBytes("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
