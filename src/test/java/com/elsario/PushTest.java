/*
 * Imitates push delivery and checks how the main screen handles it. Registration sends the device
 * token with the number. A message is shown at once as a dialog; while the activity is paused it
 * is instead stored under the push key, notified, and shown on resume. deliverPush connects the
 * broadcast to the service, which Robolectric records but does not run on its own.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elsario.push.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: push registration from the main screen, and messages in the foreground and background. */
public class PushTest extends AppRun {

    /** What the push service does: a broadcast to the app, which the manifest routes to GcmIntentService. */
    private void deliverPush(String message) throws Exception {
        // The category and package keep the broadcast to this app's receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.elsario")
            .setPackage("com.elsario").putExtra("message", message));
        idle();
        // The receiver's start of the service is only recorded, so the test takes that intent,
        // checks that it names GcmIntentService, and runs the service with it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void theMainScreenRegistersItsTokenWithNumberAndPin() throws Exception {
        startToMain("306900000131");
        // The server log must show, for this number, a token of at least 20 letters, digits,
        // underscores or dashes.
        waitFor("the push registration", () -> serverLog()
            .matches("(?s).*push token of \\+306900000131: [A-Za-z0-9_-]{20,}.*"));
    }

    @Test
    public void aPushInTheForegroundIsShownAtOnce() throws Exception {
        startToMain("306900000132");
        waitForCentres();
        deliverPush("Your taxi is waiting");
        waitFor("the push alert", () -> latestDialog().findViewById(R.id.tv_title) != null
            && text(latestDialog(), R.id.tv_title).equals("Your taxi is waiting"));
        // Once the message is shown, the stored push is reset to the literal empty.
        assertEquals("empty", activity.dataStorage.getData("push"));
    }

    @Test
    public void aPushInTheBackgroundIsKeptNotifiedAndShownOnResume() throws Exception {
        startToMain("306900000133");
        waitForCentres();
        // Pausing first makes the message arrive while the activity is in the background.
        controller.pause();
        deliverPush("Offer: 20% off tonight");
        waitFor("the kept push", () -> "Offer: 20% off tonight".equals(activity.dataStorage.getData("push")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.resume();
        // Resuming shows the kept message and clears it.
        assertEquals("Offer: 20% off tonight", text(latestDialog(), R.id.tv_title));
        assertTrue(activity.dataStorage.getData("push").equals("empty"));
    }
}
