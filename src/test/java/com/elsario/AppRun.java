package com.elsario;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app as its users do, with the host's part done: location permission granted, the
 * Play services package installed, location on and a fix fed to the LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    public static final double LATITUDE = 37.9838, LONGITUDE = 23.7275;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void prepareDevice() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /**
     * Lets what the app still has on its way land in this test: a reply posted to the main looper
     * while Robolectric sets up the next test runs before that test's application exists.
     */
    @After
    public void letTheAppSettle() throws Exception {
        if (activity != null) {
            activity.volleyRequests.stopRequests();
            activity.volleyRequests.getRequestQueue().stop();
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quiet = System.currentTimeMillis() + 500;
        waitFor("the app's tasks", () -> tasks.getActiveCount() == 0 && System.currentTimeMillis() > quiet);
    }

    protected MainActivity start(boolean grantLocation) {
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected void feedLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Starts the app and lets the launch screen's checks and timer run to the login screen. */
    protected MainActivity startToLogin() throws Exception {
        start(true);
        feedLocation(LATITUDE, LONGITUDE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        waitFor("the login screen", () -> "LOGIN".equals(activity.getDisplayedFragment()));
        return activity;
    }

    /** A user the stand-in server knows, signed in on this device as after sign-up. */
    protected String storeSignedUpUser(String number, String email) throws Exception {
        get("http://customers.dispatch.example/develop/scripts/elsario2/register.php?action=register1&number=" + number
            + "&email=" + email + "&agent=taxifast&name=Test+User");
        String pin = pinFromSms(number);
        DataStorage storage = new DataStorage(app);
        storage.saveData("number", number);
        storage.saveData("userpin", pin);
        return pin;
    }

    /** Starts the app with a stored user: the automatic sign-in leads to the main screen. */
    protected MainActivity startToMain(String number) throws Exception {
        return startToMain(number, LATITUDE, LONGITUDE);
    }

    protected MainActivity startToMain(String number, double latitude, double longitude) throws Exception {
        storeSignedUpUser(number, number + "%40example.gr");
        start(true);
        feedLocation(latitude, longitude);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        waitFor("the main screen", () -> "MAIN".equals(activity.getDisplayedFragment()));
        return activity;
    }

    /** From the main screen's list of centres, the one with this name. */
    protected void chooseCentre(String name) throws Exception {
        waitForCentres();
        android.widget.ListView list = (android.widget.ListView) latestDialog().findViewById(R.id.lv_choose);
        tapRow(list, name);
    }

    protected void waitForCentres() throws Exception {
        waitFor("the list of centres", () -> latestDialog() != null && latestDialog().findViewById(R.id.lv_choose) != null
            && latestDialog().isShowing());
    }

    protected static void tapRow(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(text)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Signed in, the Athens centre chosen: the map screen is shown. */
    protected MainActivity startToMap(String number) throws Exception {
        startToMain(number);
        chooseCentre("Athens Taxi Centre");
        return activity;
    }

    /** Types into the map screen's destination search and picks the suggestion with this text. */
    protected void pickDestination(String query, String suggestion) throws Exception {
        View map = activity.getSupportFragmentManager().findFragmentByTag("MAP_SUBFRAGMENT").getView();
        com.arlib.floatingsearchview.FloatingSearchView search = (com.arlib.floatingsearchview.FloatingSearchView)
            map.findViewById(R.id.search_destination);
        search.setSearchFocused(true);
        ((TextView) search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text)).setText(query);
        final android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView)
            search.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        waitFor("the suggestions", () -> rows.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(com.arlib.floatingsearchview.R.id.body)).getText().toString().equals(suggestion)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no suggestion " + suggestion);
    }

    /** The pin the stand-in server "sent by SMS": it prints it to its log. */
    protected static String pinFromSms(String number) throws Exception {
        String pin = null;
        for (String line : serverLog().split("\n")) {
            if (line.contains("SMS to +" + number + ": your pin is ")) {
                pin = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        if (pin == null) throw new AssertionError("no SMS for " + number);
        return pin;
    }

    /** What the stand-in server printed so far (stubs/with-server.sh keeps it there). */
    protected static String serverLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/stubs/server.log")), "UTF-8");
    }

    protected static String get(String url) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A user's tap, a second after whatever came before (OnOneOffClickListener drops quicker ones). */
    protected static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in real time, until the condition holds (network answers, timers). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
