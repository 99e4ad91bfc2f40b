/*
 * Checks the launch screen's checks: network, location setting and Play services, each with its
 * alert, and the move to login 1.5 seconds after all pass. Each test alters one piece of the
 * device state prepared by AppRun before starting the activity. The network and location alerts
 * offer a settings button and a retry button; dismissing the Play services error dialog finishes
 * the activity.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Job 2: the launch checks, each with its alert, and going on 1.5 s after all pass. */
public class LaunchTest extends AppRun {

    @Test
    public void allChecksPassThenLoginAfterOneAndAHalfSeconds() throws Exception {
        start(true);
        // After 1000 of the 1500 ms the launch screen is still shown; startToLogin then starts a
        // fresh activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        startToLogin();
    }

    @Test
    public void noNetworkShowsAlertAndRetryGoesOnOnceOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // The active network is saved, cleared before start and restored before retry, so the
        // retry passes.
        shadowOf(manager).setActiveNetworkInfo(null);
        start(true);
        Dialog alert = latestDialog();
        assertEquals(activity.getString(R.string.launch_no_internet), text(alert, R.id.tv_alert));
        alert.findViewById(R.id.bt_right).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(manager).setActiveNetworkInfo(network);
        alert.findViewById(R.id.bt_left).performClick();
        assertTrue(!alert.isShowing());
        // 1600 simulated ms cover the 1.5 s launch timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor("the login screen", () -> "LOGIN".equals(activity.getDisplayedFragment()));
    }

    @Test
    public void locationOffShowsAlertWithSettings() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        start(true);
        Dialog alert = latestDialog();
        assertEquals(activity.getString(R.string.location_message), text(alert, R.id.tv_alert));
        alert.findViewById(R.id.bt_right).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Location is still off, so retrying shows the location alert again.
        alert.findViewById(R.id.bt_left).performClick();
        assertEquals(activity.getString(R.string.location_message), text(latestDialog(), R.id.tv_alert));
    }

    @Test
    public void missingPlayServicesShowsErrorDialogWhoseDismissalExits() {
        // Removes the package installed in prepareDevice, so the Play services check fails.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        start(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }
}
