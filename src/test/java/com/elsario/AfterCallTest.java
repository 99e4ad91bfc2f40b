/*
 * Drives a taxi call from the main screen and checks what follows: the driver search, the offered
 * drivers, choosing one by tap or by timeout, the no-taxi and cancelled-call outcomes, and a
 * message to the dispatcher. callFrom takes a stored user with a location fix through the centre
 * list, the map's next button, the specifications' call button and the confirm dialog.
 * waitForDrivers then polls the latest dialog, and tapDriver and waitForDriverShown act on and
 * read what it returns. Outcomes are read from the views and from the server log. The last test
 * instead builds DriverListPopUp directly on the activity's value bundle.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elsario.popup.DriverListPopUp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 16: after the call, the driver search, the offers, no taxi, a cancelled call and a message. */
public class AfterCallTest extends AppRun {

    /**
     * Looks the map subfragment up by tag on every call, so it follows fragment replacement but
     * throws NullPointerException when that fragment is not attached.
     */
    private View map() {
        return activity.getSupportFragmentManager().findFragmentByTag("MAP_SUBFRAGMENT").getView();
    }

    /**
     * The steps must run in this order, each on the screen the previous one opened; click advances
     * the looper a second before each tap so quick successive taps are not dropped.
     */
    private void callFrom(String number, double latitude, double longitude, String centre) throws Exception {
        startToMain(number, latitude, longitude);
        chooseCentre(centre);
        click(map().findViewById(R.id.bt_next));
        click(activity.getSupportFragmentManager().findFragmentByTag("SPECIFICATIONS_SUBFRAGMENT").getView().findViewById(R.id.bt_call));
        click(latestDialog().findViewById(R.id.bt_confirm));
    }

    private ListView waitForDrivers() throws Exception {
        // && binds tighter than ||, so the showing and non-empty checks apply only to the list
        // branch; a dialog with tv_info1 alone also ends the wait, and the result is then whatever
        // lv_choose that dialog holds.
        waitFor("the drivers", () -> latestDialog().findViewById(R.id.tv_info1) != null
            || latestDialog().findViewById(R.id.lv_choose) != null && latestDialog().isShowing()
            && ((ListView) latestDialog().findViewById(R.id.lv_choose)).getAdapter().getCount() > 0);
        return (ListView) latestDialog().findViewById(R.id.lv_choose);
    }

    /**
     * Rows are built fresh from the adapter rather than read from the screen, compared with the
     * driver_name prefix plus the name, and the first exact match is clicked with its position as
     * id; no match fails with AssertionError.
     */
    private void tapDriver(ListView drivers, String name) {
        for (int i = 0; i < drivers.getAdapter().getCount(); i++) {
            View row = drivers.getAdapter().getView(i, null, drivers);
            if (text(row, R.id.tv_info1).equals(activity.getString(R.string.driver_name) + name)) {
                drivers.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no driver " + name);
    }

    private void waitForDriverShown(String name, String taxi) throws Exception {
        // contains rather than equals, so label text around the name and taxi number is allowed.
        waitFor("the driver", () -> map().findViewById(R.id.ll_driver).getVisibility() == View.VISIBLE);
        assertTrue(text(map(), R.id.tv_driver).contains(name));
        assertTrue(text(map(), R.id.tv_driver).contains(taxi));
    }

    @Test
    public void aTappedDriverIsReportedAndShownAndAMessageReachesTheDispatcher() throws Exception {
        // Clearing Robolectric's record of shown dialogs makes the scan below see only this test's
        // dialogs.
        ShadowDialog.reset();
        callFrom("306900000161", LATITUDE, LONGITUDE, "Athens Taxi Centre");
        ListView drivers = waitForDrivers();
        boolean searchShown = false;
        // Every shown dialog is scanned, not just the latest, because by now the driver list is
        // the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            searchShown |= dialog.findViewById(R.id.search_driver_progress) != null;
        }
        assertTrue(searchShown);
        assertEquals(2, drivers.getAdapter().getCount());
        tapDriver(drivers, "Maria Georgiou");
        waitForDriverShown("Maria Georgiou", "102");
        // serverLog returns the whole log file, so this can match any line written so far in the
        // run.
        assertTrue(serverLog().contains("assigned to taxi 102"));

        click(map().findViewById(R.id.bt_message));
        Dialog message = latestDialog();
        ((EditText) message.findViewById(R.id.et_message)).setText("I am at the kiosk");
        click(message.findViewById(R.id.bt_send));
        // Sending goes over the network, so the log is polled for up to 20 seconds.
        waitFor("the message", () -> serverLog().contains("from +306900000161: I am at the kiosk"));
    }

    @Test
    public void theFirstDriverIsChosenWhenTheTimeRunsOut() throws Exception {
        callFrom("306900000162", 40.6264, 22.9484, "Thessaloniki Taxi Centre");
        waitForDrivers();
        // Advancing the simulated clock 31 seconds passes a search time of 30 with no tap, after
        // which a driver must be shown on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitForDriverShown("Eleni Dimitriou", "501");
    }

    @Test
    public void noTaxiNearAfterTheSearchTime() throws Exception {
        callFrom("306900000163", 37.9364, 23.9445, "Athens Taxi Centre");
        waitFor("the search", () -> latestDialog().findViewById(R.id.search_driver_progress) != null);
        final Dialog search = latestDialog();
        // The bar's maximum is 30; after 10 simulated seconds the countdown must read 1 to 20,
        // since 30 - 10 = 20 at most.
        assertEquals(30, ((ProgressBar) search.findViewById(R.id.search_driver_progress)).getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Removing the '' mark leaves only digits for parseInt; anything else throws
        // NumberFormatException.
        int left = Integer.parseInt(text(search, R.id.tv_search_driver).replace("''", ""));
        assertTrue(left > 0 && left <= 20);
        waitFor("no taxi", () -> latestDialog().findViewById(R.id.tv_title) != null
            && text(latestDialog(), R.id.tv_title).equals(activity.getString(R.string.no_taxi)));
        // The search dialog must be closed once the no-taxi dialog has opened.
        assertTrue(!search.isShowing());
    }

    @Test
    public void aTaxiTakenMeanwhileCancelsTheCall() throws Exception {
        callFrom("306900000164", 37.9420, 23.6465, "Athens Taxi Centre");
        ListView drivers = waitForDrivers();

        // A second user registers over HTTP first, so that pinFromSms can find that user's pin in
        // the server log.
        String rival = "306900000165";
        get("http://customers.dispatch.example/develop/scripts/elsario2/register.php?action=register1&number=" + rival
            + "&email=r%40example.gr&agent=taxifast&name=Rival");
        String call = "https://customers.taxi-service.example/develop/scripts/elsario2/client/map/calltaxi.php?number=" + rival
            + "&pin=" + pinFromSms(rival);
        String answer = get(call + "&action=calltaxi&agent=taxifast&addr1=Akti+Miaouli+10&point1=37.942,23.6465");
        // The call id is taken from the JSON reply by regex; if the pattern does not match,
        // replaceAll returns the reply unchanged.
        String id = answer.replaceAll(".*\"callid\":\"([0-9]+)\".*", "$1");
        assertTrue(get(call + "&action=choosedriver&taxi=103&callid=" + id).contains("\"status\":\"1\""));

        // This driver comes from the list fetched before the other user's choose request, and
        // tapping it must end in the call_cancelled dialog.
        tapDriver(drivers, "Giorgos Ioannou");
        waitFor("the cancelled call", () -> latestDialog().findViewById(R.id.tv_title) != null
            && text(latestDialog(), R.id.tv_title).equals(activity.getString(R.string.call_cancelled)));
    }

    @Test
    public void anEmptyOrClosedDriverListChoosesNoDriverWhenTheTimeRunsOut() throws Exception {
        startToLogin();
        List<String> chosen = new ArrayList<>();
        // Search time 1 and two simulated seconds below; the first popup is built while the list
        // is "[]", the second with one driver but dismissed at once, and neither listener may be
        // called.
        activity.valueBundle.setSearchTime(1);
        activity.valueBundle.setDriverListData("[]");
        new DriverListPopUp(activity, activity.valueBundle).setListener((name, taxi, img) -> chosen.add(name));
        activity.valueBundle.setDriverListData("[{\"taxi\":\"101\",\"name\":\"Nikos Papadopoulos\",\"pinakida\":\"IKA-1010\","
            + "\"img\":\"https://customers.taxi-service.example/develop/scripts/elsario2/client/map/driver.php?taxi=101\",\"time\":\"3\"}]");
        DriverListPopUp closed = new DriverListPopUp(activity, activity.valueBundle);
        closed.setListener((name, taxi, img) -> chosen.add(name));
        closed.dismissPopUp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(chosen.isEmpty());
    }
}
