/*
 * Drives the login screen through its fields and buttons, waits for the alert dialogs the app
 * shows, and checks their text, the values kept in DataStorage and the register.php actions
 * recorded in the server log. fill and signUp type and submit the form, answerPin enters the SMS
 * pin or a spoiled one, and assertError checks an alert's message and answers it with its left
 * button so the next step starts clean. Numbers are typed without the 30 prefix and read back from
 * storage with it, as in 6900000053 becoming 306900000053.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

/** Jobs 3, 5 and 6: automatic sign-in, sign-up with the SMS pin, and sign-in by number and e-mail. */
public class AccountTest extends AppRun {

    private void fill(String name, String number, String email) {
        // In the login layout et_alert is the name field, editText2 the number and editText3 the
        // e-mail.
        View login = activity.loginFragment.rootView;
        ((EditText) login.findViewById(R.id.et_alert)).setText(name);
        ((EditText) login.findViewById(R.id.editText2)).setText(number);
        ((EditText) login.findViewById(R.id.editText3)).setText(email);
    }

    private Dialog waitForAlert() throws Exception {
        // Waits until a dialog is showing that has a left button, the kind these alerts use.
        waitFor("an alert", () -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.bt_left) != null);
        return latestDialog();
    }

    private void assertError(int message) throws Exception {
        Dialog alert = waitForAlert();
        assertEquals(activity.getString(message), text(alert, R.id.tv_alert));
        // Pressing the left button answers the alert before the next step.
        alert.findViewById(R.id.bt_left).performClick();
    }

    @Test
    public void autoSignInOpensMainOnlyWithTheRightStoredPin() throws Exception {
        // The e-mail is passed URL-encoded, %40 standing for @.
        storeSignedUpUser("306900000031", "a31%40example.gr");
        // The stored pin no longer matches the signed-up user, so this start has to stop at the
        // login screen.
        new DataStorage(app).saveData("userpin", "wrong");
        startToLogin();
        // The first activity is taken through its whole lifecycle before the second start.
        controller.pause().stop().destroy();

        // A second user, ending in 32, with matching stored data reaches the main screen, which
        // reports that number.
        startToMain("306900000032");
        assertEquals("306900000032", activity.mainFragment.getNumber());
    }

    private void signUp(String name, String number, String email) {
        fill(name, number, email);
        click(activity.loginFragment.rootView.findViewById(R.id.btAccept));
    }

    /** Types the pin that the SMS to this number gave, or a wrong one. */
    private void answerPin(String number, boolean right) throws Exception {
        Dialog pinAlert = waitForAlert();
        assertEquals(View.VISIBLE, pinAlert.findViewById(R.id.et_alert).getVisibility());
        ((EditText) pinAlert.findViewById(R.id.et_alert)).setText((right ? "" : "x") + pinFromSms(number));
        click(pinAlert.findViewById(R.id.bt_left));
    }

    @Test
    public void signUpShowsTheServersErrorsAndAWrongPin() throws Exception {
        startToLogin();
        // The pin step fails first; then 51 again with another e-mail gives a used cell, 52 with a
        // dash gives invalid data, and 51 with the same data gives already registered.
        signUp("Anna Papa", "6900000051", "anna51@example.gr");
        answerPin("306900000051", false);
        assertError(R.string.signup2_wrong_pin);

        signUp("Anna Papa", "6900000051", "other@example.gr");
        assertError(R.string.signup_used_cell);
        signUp("Anna Papa", "69000-00052", "anna52@example.gr");
        assertError(R.string.signup_invalid_data);
        signUp("Anna Papa", "6900000051", "anna51@example.gr");
        assertError(R.string.signup_already_registered);

        // A reply that isn't the server's JSON, as from a page that is not there.
        new AsyncedServerResponses(activity, "signUp1").execute("https://customers.dispatch.example/develop/scripts/elsario2/missing.php");
        assertError(R.string.signup_process_fail);
    }

    /** The app sent this register.php action over TLS after the server's log had this length. */
    private static void assertSentOverTls(int from, String action) throws Exception {
        // Only the part of the log written after from is searched, so earlier requests cannot
        // satisfy the check.
        assertTrue(action, serverLog().substring(from).contains(
            "POST https://customers.dispatch.example/develop/scripts/elsario2/register.php action=" + action));
    }

    @Test
    public void signUpWithTheSmsPinStoresNumberAndPinAndOpensMain() throws Exception {
        startToLogin();
        // The log length before sign-up marks where this test's requests begin.
        int from = serverLog().length();
        signUp("Kostas K", "6900000053", "k53@example.gr");
        answerPin("306900000053", true);
        // getDisplayedFragment reports "MAIN" once the main screen is up.
        waitFor("the main screen", () -> "MAIN".equals(activity.getDisplayedFragment()));
        assertSentOverTls(from, "register1");
        assertSentOverTls(from, "register2");
        // Both steps of sign-up must have left the number and the SMS pin in storage.
        assertEquals("306900000053", activity.dataStorage.getData("number"));
        assertEquals(pinFromSms("306900000053"), activity.dataStorage.getData("userpin"));
    }

    @Test
    public void signInStoresThePinTheServerGivesBackOrShowsWrongData() throws Exception {
        storeSignedUpUser("306900000061", "m61%40example.gr");
        // "empty" is what DataStorage returns for an unsaved key, so the number looks unset and
        // the login screen stays up for manual sign-in.
        new DataStorage(app).saveData("number", "empty");
        startToLogin();
        int from = serverLog().length();
        // A right number with a wrong e-mail must be refused with the wrong-data message.
        fill("", "6900000061", "wrong@example.gr");
        click(activity.loginFragment.rootView.findViewById(R.id.btEisodos));
        assertError(R.string.signin_wrong_data);

        fill("", "6900000061", "m61@example.gr");
        click(activity.loginFragment.rootView.findViewById(R.id.btEisodos));
        waitFor("the main screen", () -> "MAIN".equals(activity.getDisplayedFragment()));
        // The pin the server returns on sign-in is the same one the SMS gave at sign-up.
        assertEquals(pinFromSms("306900000061"), activity.dataStorage.getData("userpin"));
        assertSentOverTls(from, "loginmanual");
    }
}
