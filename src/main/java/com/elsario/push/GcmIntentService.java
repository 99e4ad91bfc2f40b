/*
 * onHandleIntent runs on the service's worker thread and posts each message to the main thread,
 * where the choice between showing it and storing it is made. The foreground state comes only from
 * setAppForeground, so the screen must call it with false when it leaves the foreground, or
 * messages keep going to an activity that is no longer shown. Stored messages overwrite each
 * other, and the notification uses one fixed id, so only the latest message survives in the
 * background.
 */
package com.elsario.push;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.R;

import java.lang.ref.WeakReference;

/**
 * Receives the push messages that the manifest routes here. With MainActivity in the foreground
 * the message is shown at once; otherwise it is kept under "push", for MainActivity to show on its
 * next resume, and a notification that opens MainActivity is posted.
 */
public class GcmIntentService extends IntentService {

    /**
     * Name of the intent extra that carries the message text.
     */
    public static final String MESSAGE = "message";
    /**
     * Id of the notification channel used from Android O on.
     */
    private static final String CHANNEL = "push";

    /**
     * Weak, so a destroyed activity is not kept alive; an empty reference means the background
     * path.
     */
    private static WeakReference<MainActivity> foregroundActivity = new WeakReference<>(null);

    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static void setAppForeground(boolean foreground, Context context) {
        // Passing false, or a context that is not MainActivity, clears the reference.
        foregroundActivity = new WeakReference<>(foreground && context instanceof MainActivity
            ? (MainActivity) context : null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or message extra ends the work with nothing shown or stored.
        final String message = intent == null ? null : intent.getStringExtra(MESSAGE);
        if (message == null) {
            return;
        }
        // The application context is captured because the service may stop once this method
        // returns, before the posted runnable runs.
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = foregroundActivity.get();
                if (activity != null) {
                    activity.showPushAlert(message);
                } else {
                    // A newer message overwrites any earlier one still stored under "push".
                    new DataStorage(context).saveData("push", message);
                    postNotification(context, message);
                }
            }
        });
    }

    private static void postNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel again on later messages is allowed and keeps the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_IMMUTABLE exists only from API 23 and is required from API 31; older devices get
        // only FLAG_UPDATE_CURRENT.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent open = PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
        // The fixed id 1 makes each notification replace the previous one instead of stacking.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.app)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build());
    }
}
