/*
 * Drives the login fragment through its views and checks the results. Typing switches the sign-in
 * and sign-up buttons, and the flag button opens a country list that sets the prefix and flag. The
 * help button toggles an image, the licence dialog fills from the server and closes on accept, and
 * a touch on the activity hides the soft keyboard. Each test first calls startToLogin, which the
 * lookups below rely on.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the login screen's rules, country picker, help image, licence agreement and keyboard. */
public class LoginScreenTest extends AppRun {

    /**
     * Looks ids up only in the login fragment's root view, so startToLogin must have run first.
     */
    private View field(int id) {
        return activity.loginFragment.rootView.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) field(id)).setText(text);
    }

    @Test
    public void nameNumberAndEmailRulesEnableTheTwoButtons() throws Exception {
        startToLogin();
        View signUp = field(R.id.btAccept), signIn = field(R.id.btEisodos);
        assertFalse(signUp.isEnabled());
        // Number and email alone enable sign-in but not sign-up; the name typed next is what
        // sign-up still lacks.
        type(R.id.editText2, "6912345678");
        type(R.id.editText3, "anna@example.gr");
        assertTrue(signIn.isEnabled());
        assertFalse(signUp.isEnabled());
        type(R.id.et_alert, "Anna Papa");
        assertTrue(signUp.isEnabled());

        // Each later case breaks one field: a name with a digit, then an email without a dot in
        // its domain, then a number with a space and too few digits.
        type(R.id.et_alert, "A1");
        assertFalse(signUp.isEnabled());
        type(R.id.editText3, "anna@example");
        assertFalse(signIn.isEnabled());
        type(R.id.editText3, "anna@example.gr");
        type(R.id.editText2, "69 12");
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void countryPickerSetsFlagAndPrefix() throws Exception {
        startToLogin();
        ImageButton flag = (ImageButton) field(R.id.btCountries);
        flag.performClick();
        ListView countries = ((android.support.v7.app.AlertDialog) latestDialog()).getListView();
        // Clicks the row at position 1, the list's second entry, which the asserts below expect to
        // be Cyprus with prefix 357.
        countries.performItemClick(countries.getAdapter().getView(1, null, countries), 1, 1);
        idle();
        assertEquals("+357", text(activity.loginFragment.rootView, R.id.tvPrefix));
        assertEquals("357", activity.loginFragment.prefix);
        // The flag is checked by the drawable resource the button's background was created from.
        assertEquals(R.drawable.cyprus, shadowOf(flag.getBackground()).getCreatedFromResId());
    }

    @Test
    public void helpImageShowsAndHides() throws Exception {
        startToLogin();
        View help = field(R.id.ivHelp);
        assertEquals(View.GONE, help.getVisibility());
        field(R.id.btHelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void licenceAgreementShowsTheServersTextAndAcceptCloses() throws Exception {
        // Clearing Robolectric's list of shown dialogs first leaves only the ones this start
        // opens.
        ShadowDialog.reset();
        startToLogin();
        Dialog agreement = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The agreement is told apart by its tvLine2 view; if several dialogs match, the last
            // one shown wins.
            if (dialog.findViewById(R.id.tvLine2) != null) agreement = dialog;
        }
        final Dialog shown = agreement;
        // The text comes from the server, so the test polls until it arrives instead of reading it
        // at once.
        waitFor("the agreement text", () -> text(shown, R.id.tvLine2).contains("dispatch centre you choose"));
        shown.findViewById(R.id.btAccept).performClick();
        assertFalse(shown.isShowing());
    }

    @Test
    public void aTapHidesTheKeyboard() throws Exception {
        startToLogin();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        field(R.id.editText2).requestFocus();
        keyboard.showSoftInput(field(R.id.editText2), 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A down and an up 50 ms and about 2 px apart make one short tap, sent through the
        // activity so any touch handling there sees both events.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 102, 301, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
