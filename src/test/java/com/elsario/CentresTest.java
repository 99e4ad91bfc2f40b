/*
 * Checks the centre list that follows sign-in: waiting for a fix, the nearest centres and the
 * list's width, searching another place, and the outcomes with no centres, a failed request or no
 * fix. startToMainWithoutFix reaches the main screen with no location fed, so each test decides
 * when, or whether, a fix arrives. The last test covers a centre with no agent code, which is
 * logged on the server and phoned once the CALL_PHONE permission is granted.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;

/** Jobs 7, 8 and 9: the centres near the user, searching another place, and choosing a centre. */
public class CentresTest extends AppRun {

    /**
     * Same as startToMain without feedLocation; 1600 simulated ms pass the launch screen's 1.5 s
     * timer.
     */
    private void startToMainWithoutFix(String number) throws Exception {
        storeSignedUpUser(number, number + "%40example.gr");
        start(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor("the main screen", () -> "MAIN".equals(activity.getDisplayedFragment()));
    }

    /**
     * Row count of the dialog's lv_choose; throws NullPointerException if the dialog has no list.
     */
    private static int rows(Dialog dialog) {
        return ((ListView) dialog.findViewById(R.id.lv_choose)).getAdapter().getCount();
    }

    @Test
    public void mainScreenWaitsForAFixThenListsTheCentresNearIt() throws Exception {
        // The log length taken first limits the check below to lines written during this test.
        int from = serverLog().length();
        startToMainWithoutFix("306900000071");
        // Before any fix, the latest dialog is the progress dialog.
        assertEquals(activity.getString(R.string.progress_message), text(latestDialog(), android.R.id.message));
        feedLocation(LATITUDE, LONGITUDE);
        chooseCentreDialog();
        Dialog centres = latestDialog();
        assertEquals(2, rows(centres));
        // Width at least two thirds of the window, compared as width*3 >= window*2; for example
        // 720*3 = 2160 against 1080*2 = 2160 passes.
        assertTrue("a list wide enough to read", centres.getWindow().getDecorView().getWidth() * 3
            >= activity.getWindow().getDecorView().getWidth() * 2);
        assertEquals(activity.getString(R.string.current_location) + "Omonia Square 2, Athens", text(centres, R.id.tvLocation));
        assertTrue(serverLog().substring(from).contains("POST https://customers.cabservice.example/develop/scripts/elsario2/customers.php action=getnearest"));
        chooseCentre("Athens Taxi Centre");
        assertEquals("Athens Taxi Centre", text(activity.mainFragment.rootView, R.id.tvTitle));
        assertEquals("taxifast", activity.getUserSelectedAgent());
    }

    private void chooseCentreDialog() throws Exception {
        waitFor("the list of centres", () -> latestDialog() != null && latestDialog().findViewById(R.id.lv_choose) != null);
    }

    @Test
    public void noCentreNearOffersExit() throws Exception {
        startToMainWithoutFix("306900000072");
        // At this fix the server lists no centre, so the no_centers alert appears and its right
        // button finishes the activity.
        feedLocation(48.85, 2.35);
        waitFor("the no-centre alert", () -> latestDialog().findViewById(R.id.tv_alert) != null
            && text(latestDialog(), R.id.tv_alert).equals(activity.getString(R.string.no_centers)));
        latestDialog().findViewById(R.id.bt_right).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheRegionalDispatchNearListsNoCentreToChoose() throws Exception {
        // Patras: of the centres, only the master and cluster1 entries, which the list leaves out, reach it.
        startToMain("306900000074", 38.2466, 21.7346);
        waitForCentres();
        assertEquals(0, rows(latestDialog()));
    }

    @Test
    public void aFailedReplyOffersExitAndAScreenClosedBeforeAFixOffersNoMore() throws Exception {
        startToMainWithoutFix("306900000075");
        // A getAgents request to an address with no valid reply must bring the request_failed
        // alert.
        new AsyncedServerResponses(activity, "getAgents").execute("https://customers.cabservice.example/develop/scripts/elsario2/missing.php");
        waitFor("the failure alert", () -> latestDialog().findViewById(R.id.tv_alert) != null
            && text(latestDialog(), R.id.tv_alert).equals(activity.getString(R.string.request_failed)));

        // After the activity is destroyed, 10.5 real seconds pass the 10-second wait for a fix,
        // and the failure alert must still be the latest, with no later no-location alert over it.
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 10500;
        waitFor("the ten seconds for a fix", () -> System.currentTimeMillis() > end);
        assertEquals(activity.getString(R.string.request_failed), text(latestDialog(), R.id.tv_alert));
    }

    @Test
    public void noFixInTenSecondsOffersExit() throws Exception {
        startToMainWithoutFix("306900000073");
        long started = System.currentTimeMillis();
        waitFor("the no-location alert", () -> latestDialog().findViewById(R.id.tv_alert) != null
            && text(latestDialog(), R.id.tv_alert).equals(activity.getString(R.string.no_location)));
        // Measured in real time from when the main screen appeared; the bound is 9 s rather than
        // 10 since part of the wait may precede started.
        assertTrue(System.currentTimeMillis() - started >= 9000);
    }

    @Test
    public void searchingAnotherPlaceListsTheCentresThere() throws Exception {
        startToMain("306900000081");
        chooseCentreDialog();
        Dialog centres = latestDialog();
        ((EditText) centres.findViewById(R.id.et_search)).setText("thessaloniki");
        // The tv_alert text changes to search_message once places matching the typed text are
        // listed.
        waitFor("the places found", () -> text(centres, R.id.tv_alert).equals(activity.getString(R.string.search_message)));
        tapRow((ListView) centres.findViewById(R.id.lv_choose), "Aristotelous Square 3, Thessaloniki");
        // A different dialog, the centres near the chosen place, must replace the search dialog.
        waitFor("the centres there", () -> latestDialog() != centres && latestDialog().findViewById(R.id.lv_choose) != null);
        assertEquals(1, rows(latestDialog()));
        chooseCentre("Thessaloniki Taxi Centre");
        assertEquals("thessfast", activity.getUserSelectedAgent());
        assertEquals(40.6325, activity.valueBundle.getAgentLatitude(), 1e-9);
    }

    @Test
    public void aCentreWithoutAgentCodeIsLoggedAndPhoned() throws Exception {
        startToMain("306900000091");
        chooseCentre("Radio Taxi Piraeus");
        // A centre with no agent code makes the app ask for CALL_PHONE while the call is logged on
        // the server.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        waitFor("the logged call", () -> serverLog().contains("phone call to centre 2 logged"));

        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_call_permission), text(latestDialog(), R.id.tv_title));

        // Code 123 is replayed: a denial shows no_call_permission, a grant starts an ACTION_CALL
        // to the centre's number and finishes the activity.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2104111111", call.getDataString());
        assertTrue(activity.isFinishing());
    }
}
