/*
 * Checks the map screen reached with startToMap. The origin shows the dispatch centre's point, a
 * searched destination lands in the activity's valueBundle, and next opens the specifications
 * fragment. The address book saves the current origin and replaces it with a chosen entry. Each
 * test uses its own phone number, and the second also writes an entry straight to the server's
 * address-book script with the stored pin.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

/** Job 14: the map screen's origin, destination search, address book, and going on. */
public class MapTest extends AppRun {

    /**
     * The map subfragment is found by its tag; if the map screen is not shown, the lookup gives
     * null and getView throws a NullPointerException.
     */
    private View map() {
        return activity.getSupportFragmentManager().findFragmentByTag("MAP_SUBFRAGMENT").getView();
    }

    @Test
    public void originIsTheCentresPointAndDestinationIsSearched() throws Exception {
        startToMap("306900000141");
        assertEquals("Omonia Square 2, Athens", text(map(), R.id.tv_origin));
        assertEquals("Omonia Square 2, Athens", activity.valueBundle.getOriginAddress());
        assertEquals(View.GONE, activity.mainFragment.rootView.findViewById(R.id.cover).getVisibility());

        pickDestination("syntagma", "Syntagma Square 1, Athens");
        assertEquals("Syntagma Square 1, Athens", activity.valueBundle.getDestinationAddress());
        // Coordinates are kept as strings, so the latitude is compared as text.
        assertEquals("37.9755", activity.valueBundle.getDestinationLatitude());

        click(map().findViewById(R.id.bt_next));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SPECIFICATIONS_SUBFRAGMENT"));
    }

    @Test
    public void addressBookSavesTheOriginAndAChosenAddressBecomesTheOrigin() throws Exception {
        startToMap("306900000142");
        String pin = activity.dataStorage.getData("userpin");
        click(map().findViewById(R.id.bt_addresses));
        click(latestDialog().findViewById(R.id.bt_add));
        Dialog save = latestDialog();
        // The save dialog is filled from the current origin before any label is typed.
        assertEquals("Omonia Square 2, Athens", text(save, R.id.tv_address));
        ((EditText) save.findViewById(R.id.et_label)).setText("Home");
        click(save.findViewById(R.id.bt_save));
        get("https://booking.example/develop/scripts/elsario2/client/profile/addressbook.php?action=savenew&number=306900000142&pin="
            + pin + "&label=Port&addr=Akti+Miaouli+10,+Piraeus&point=37.942,23.6465");

        click(map().findViewById(R.id.bt_addresses));
        Dialog choose = latestDialog();
        click(choose.findViewById(R.id.bt_change));
        final ListView saved = (ListView) choose.findViewById(R.id.lv_choose);
        // The list is filled after a server answer, so the test waits until its adapter exists and
        // counts exactly two rows.
        waitFor("the saved addresses", () -> saved.getAdapter() != null && saved.getAdapter().getCount() == 2);
        // Both labels are joined so the check does not depend on the order of the rows.
        String labels = text(saved.getAdapter().getView(0, null, saved), android.R.id.text1)
            + text(saved.getAdapter().getView(1, null, saved), android.R.id.text1);
        assertTrue(labels, labels.contains("Home") && labels.contains("Port"));
        tapRow(saved, "Port");
        // Tapping Port makes it the origin, with the latitude taken from its point 37.942,23.6465.
        assertEquals("Akti Miaouli 10, Piraeus", text(map(), R.id.tv_origin));
        assertEquals("37.942", activity.valueBundle.getOriginLatitude());
    }
}
