/*
 * Walks from the map screen to the specifications fragment and on to the call the server logs.
 * openSpecifications sets Piraeus as the destination and keeps the fragment in a field that spec
 * reads. confirmCall presses call, checks the confirmation title and confirms, after which the
 * fragment is gone. The picker helpers work on the date-time dialog held by the fragment's child
 * manager, and the server log is the final check for route, remarks, appointment and preferences.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Job 15: the trip specifications, from the map screen to the call sent to the server. */
public class SpecificationsTest extends AppRun {

    /**
     * Reopening replaces the fragment, so openSpecificationsAgain must refresh this field before
     * spec is used again.
     */
    private Fragment specifications;

    private View spec(int id) {
        return specifications.getView().findViewById(id);
    }

    private void openSpecifications(String number) throws Exception {
        startToMap(number);
        pickDestination("piraeus", "Akti Miaouli 10, Piraeus");
        click(activity.getSupportFragmentManager().findFragmentByTag("MAP_SUBFRAGMENT").getView().findViewById(R.id.bt_next));
        specifications = activity.getSupportFragmentManager().findFragmentByTag("SPECIFICATIONS_SUBFRAGMENT");
    }

    /**
     * message is the string the confirmation title must show; these tests pass
     * confirm_call_message for a call now and confirm_call_message2 for an appointment.
     */
    private void confirmCall(int message) throws Exception {
        click(spec(R.id.bt_call));
        Dialog confirm = latestDialog();
        assertEquals(activity.getString(message), text(confirm, R.id.tv_title));
        click(confirm.findViewById(R.id.bt_confirm));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SPECIFICATIONS_SUBFRAGMENT"));
    }

    @Test
    public void routeAndTheUsersDistanceToTheOriginGoWithTheCall() throws Exception {
        openSpecifications("306900000151");
        // The fed location is the user's position; the logged call later expects its distance to
        // the Omonia origin as 1.x km.
        feedLocation(37.9755, 23.7348);
        // Concurrent sets, because queue events may come from Volley's own threads as well as the
        // test's.
        Set<Request<?>> asked = ConcurrentHashMap.newKeySet();
        Set<Request<?>> handled = ConcurrentHashMap.newKeySet();
        activity.volleyRequests.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("directions/json")) asked.add(request);
            // Volley finishes a request after its listener has run, on the main looper.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && asked.contains(request)) handled.add(request);
        });
        // Reopening after the listener is in place lets it see the directions requests the
        // fragment makes when it opens.
        openSpecificationsAgain();
        assertEquals("Omonia Square 2, Athens", text(specifications.getView(), R.id.tv_origin));
        assertEquals("Akti Miaouli 10, Piraeus", text(specifications.getView(), R.id.tv_destination));
        // Both directions answers, the route and the user's distance, must be handled before the
        // distance text is read.
        waitFor("both directions answers handled", () -> handled.size() == 2);
        assertTrue(text(specifications.getView(), R.id.tv_distance).matches("Distance: [0-9.]+ km, duration: [0-9]+ mins\\."));

        ((EditText) spec(R.id.et_remarks)).setText("Gate B");
        confirmCall(R.string.confirm_call_message);
        // Empty preferences leave nothing after the word, and the bracket carries the user's
        // distance to the origin.
        waitFor("the call", () -> serverLog().matches("(?s).*\\(searching\\): Omonia Square 2, Athens -> Akti Miaouli 10, Piraeus,"
            + " preferences , remarks Gate B\\(1\\.[0-9] km\\).*"));
    }

    /** The user moved: the trip specifications are opened again from the map screen. */
    private void openSpecificationsAgain() throws Exception {
        // Removes the specifications fragment and lets the main looper run the transaction before
        // next is pressed again.
        activity.mainFragment.whichFragmentToRemove("SPECIFICATIONS_SUBFRAGMENT");
        idle();
        click(activity.getSupportFragmentManager().findFragmentByTag("MAP_SUBFRAGMENT").getView().findViewById(R.id.bt_next));
        specifications = activity.getSupportFragmentManager().findFragmentByTag("SPECIFICATIONS_SUBFRAGMENT");
    }

    @Test
    public void anAppointmentIsPickedOrCancelledAndSentAsItsDate() throws Exception {
        openSpecifications("306900000152");
        // Cancelling without a choice leaves the button on now.
        cancelPicker();
        assertEquals(activity.getString(R.string.now), text(specifications.getView(), R.id.bt_now));

        Calendar tomorrow = pickTomorrow();
        // Zero-padded year/month/day, the start the button text must show after the pick.
        String shown = String.format("%1$tY/%1$tm/%1$td", tomorrow);
        assertTrue(text(specifications.getView(), R.id.bt_now).startsWith(shown));
        // With a date set, the call button turns into set appointment.
        assertEquals(activity.getString(R.string.set_appointment), text(specifications.getView(), R.id.bt_call));

        confirmCall(R.string.confirm_call_message2);
        waitFor("the appointment", () -> serverLog().contains("(appointment): Omonia Square 2, Athens -> Akti Miaouli 10, Piraeus"));
        View map = activity.getSupportFragmentManager().findFragmentByTag("MAP_SUBFRAGMENT").getView();
        // The accepted appointment shows the message button on the map; the latest dialog then
        // carries no driver-search progress view.
        waitFor("the accepted call", () -> map.findViewById(R.id.bt_message).getVisibility() == View.VISIBLE);
        assertNull(latestDialog().findViewById(R.id.search_driver_progress));
    }

    @Test
    public void anAppointmentCancelledInThePickerGoesAsACallNow() throws Exception {
        openSpecifications("306900000154");
        pickTomorrow();
        // Cancelling after a pick drops the appointment, so the call goes as (searching).
        cancelPicker();
        confirmCall(R.string.confirm_call_message);
        waitFor("the call", () -> serverLog().contains("from +306900000154 (searching)"));
    }

    private AlertDialog openPicker() {
        click(spec(R.id.bt_now));
        // The picker's dialog fragment is looked up under the picker's TAG in the specifications
        // fragment's child manager, where the fragment shows it.
        return (AlertDialog) ((DialogFragment) specifications.getChildFragmentManager()
            .findFragmentByTag("SlideDateTimePicker")).getDialog();
    }

    private void cancelPicker() {
        // The negative button calls the listener's onDateTimeCancel.
        openPicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private Calendar pickTomorrow() {
        AlertDialog picker = openPicker();
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls month and year over, so the last day of a month gives the first day
        // of the next.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The picker builds its DatePicker without an id, so it is found by walking the dialog's
        // views.
        DatePicker date = findDatePicker(picker.getWindow().getDecorView());
        // Only the date changes; the hour and minute stay at the picker's initial time.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return tomorrow;
    }

    /**
     * Depth-first: returns the view itself if it is a DatePicker, else the first one found among
     * its descendants, or null if the tree has none.
     */
    private static DatePicker findDatePicker(View view) {
        if (view instanceof DatePicker) return (DatePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DatePicker found = findDatePicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void preferencesKeepABrandPastTheNinthAndGoWithTheCall() throws Exception {
        openSpecifications("306900000153");
        click(spec(R.id.bt_preferences));
        final Dialog preferences = latestDialog();
        // The brand list loads from the server; its progress view disappears once the list is
        // ready.
        waitFor("the brands", () -> preferences.findViewById(R.id.progress_brands).getVisibility() == View.GONE);
        ((ToggleButton) preferences.findViewById(R.id.bt_pet)).setChecked(true);
        Spinner brands = (Spinner) preferences.findViewById(R.id.spinner_brands);
        assertEquals(14, brands.getCount());
        // Index 12, the thirteenth of 14 brands, which the reopened dialog must show as Skoda, so
        // an index past 9 must survive being kept.
        brands.setSelection(12);
        idle();
        click(preferences.findViewById(R.id.bt_submit));
        // Saved preferences turn the button yellow.
        assertEquals(R.drawable.rounded_yellow, shadowOf(spec(R.id.bt_preferences).getBackground()).getCreatedFromResId());

        click(spec(R.id.bt_preferences));
        final Dialog again = latestDialog();
        waitFor("the brands", () -> again.findViewById(R.id.progress_brands).getVisibility() == View.GONE);
        assertTrue(((ToggleButton) again.findViewById(R.id.bt_pet)).isChecked());
        assertEquals("Skoda", ((Spinner) again.findViewById(R.id.spinner_brands)).getSelectedItem());
        click(again.findViewById(R.id.bt_cancel));

        confirmCall(R.string.confirm_call_message);
        // The pet toggle, the only one checked, is the leading 1, and the brand goes as its index
        // 12.
        waitFor("the call", () -> serverLog().contains("preferences 1,0,0,0,0,12, remarks"));
    }
}
