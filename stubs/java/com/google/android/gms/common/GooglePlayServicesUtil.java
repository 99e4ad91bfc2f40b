/*
 * Stand-in for Google Play services (com.google.android.gms), which is not served: the error
 * dialog shown when Play services is missing, offering to install it from the store.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {

    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        // Always builds the same English install dialog whatever errorCode is, using the code only
        // in its message; Play services itself chooses the dialog's text and action by the code.
        return new AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage("This app needs Google Play services, which is missing from your device (error "
                + errorCode + ").")
            .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
                    } catch (ActivityNotFoundException e) {
                        dialog.dismiss();
                    }
                }
            })
            .create();
    }
}
