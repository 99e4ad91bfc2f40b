/*
 * Stand-in for Google's push client (com.google.android.gms.gcm), which is not served: the
 * manifest's receiver for push messages. It hands each message to the app's own service that
 * handles the same action.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info != null) {
            service.setClassName(context, info.serviceInfo.name);
            context.startService(service);
        }
    }
}
