/*
 * Checks the info screen, which shows the app version and an agreement dialog and goes back to the
 * main screen, and what back does on the launch and login screens. On launch, back must change
 * nothing and open no dialog; at login, it asks first, and only the left button of that alert
 * finishes the activity.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11 and 12: the info screen, and what back does on each screen. */
public class InfoAndBackTest extends AppRun {

    @Test
    public void infoShowsVersionAgreementAndGoesBack() throws Exception {
        startToMap("306900000011");
        // The tap is direct, without click's one-second wait.
        activity.mainFragment.rootView.findViewById(R.id.bt_info).performClick();
        idle();
        assertEquals("INFO", activity.getDisplayedFragment());
        assertEquals("v" + activity.getAppVersion(), text(activity.infoFragment.getView(), R.id.tvVersion));

        activity.infoFragment.getView().findViewById(R.id.btAgreement).performClick();
        Dialog agreement = latestDialog();
        // The agreement text arrives later, so it is polled.
        waitFor("the agreement text", () -> text(agreement, R.id.tvLine2).startsWith("Licence agreement"));
        agreement.findViewById(R.id.btAccept).performClick();
        assertFalse(agreement.isShowing());

        activity.infoFragment.getView().findViewById(R.id.bt_back).performClick();
        idle();
        assertEquals("MAIN", activity.getDisplayedFragment());
    }

    @Test
    public void backIsIgnoredOnLaunchAndAsksBeforeExitingAtTheRoot() throws Exception {
        start(true);
        // Cleared so that a null latest dialog proves back opened nothing.
        ShadowDialog.reset();
        activity.onBackPressed();
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        assertNull(latestDialog());

        // startToLogin builds a new activity, replacing the activity field.
        startToLogin();
        activity.onBackPressed();
        Dialog exit = latestDialog();
        assertEquals(activity.getString(R.string.exit_message) + activity.getString(R.string.app_name) + "?",
            text(exit, R.id.tv_alert));
        // The right button closes the alert and keeps the app; a second back and the left button
        // finish it.
        exit.findViewById(R.id.bt_right).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        latestDialog().findViewById(R.id.bt_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
