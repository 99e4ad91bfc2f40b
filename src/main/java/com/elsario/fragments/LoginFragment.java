/*
 * Runs the sign-in and two-step sign-up screen: three text fields are checked against regular
 * expressions as the user types, and the results decide whether the btEggrafi (sign-up) and
 * btEisodos (sign-in) buttons are enabled. Sign-up sends name, number and email with action
 * register1; a server reply of "1" opens a pin popup whose pin is sent with action register2.
 * Sign-in sends number and email, and a non-empty reply is stored as the user pin. The number
 * built in signUp or signIn is kept in a field and reused by phase two and when saving. onAttach
 * must run before onCreateView, since the animations and popups use mainActivity.
 */
package com.elsario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.AsyncedServerResponses;
import com.elsario.CountryAdapter;
import com.elsario.DataStorage;
import com.elsario.LicenseAgreement;
import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.popup.CustomPopUp;
import com.elsario.utils.KeyboardManagement;
import com.elsario.utils.OnOneOffClickListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {


    /**
     * Log tag used for the request and help-image logs.
     */
    private static final String TAG = "com.autotaxi";

    /**
     * Set only through newInstance before the fragment is shown; the analyze methods save the
     * number and pin through it.
     */
    DataStorage dataStorage;

    /* Declaring Views */
    EditText etName, etNumber, etMail;
    Button btEggrafi, btEisodos, btHelp;
    ImageButton btCountries;

    /* Variables */
    public String phase = "", prefix="30";

    /*Regex Pattern String */
    private Pattern
            namePattern = Pattern.compile("^\\p{L}+[\\p{L}\\p{Z}\\p{P}]{2,}"),
            numberPattern = Pattern.compile("^[0-9-]{5,15}"),
            mailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +"\\@"+"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +"(" +"\\."+"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +")+");

    /**
     * One flag per field; each is updated only by that field's watcher, and all start false, so
     * both buttons start disabled.
     */
    private boolean isNameValid = false, isNumberValid = false, isMailValid = false;

    public View rootView;
    private Animation animShow, animHide;
    MainActivity mainActivity;
    /**
     * number holds prefix plus the encoded typed number, set by signUp or signIn and read by
     * startSignUpPhaseTwo and the analyze methods.
     */
    String number = "", serverPin = "";

    /**
     * Builds the fragment and hands it the storage that successful logins and registrations are
     * saved to.
     */
    public static LoginFragment newInstance(DataStorage dataStorage) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setInitialData(dataStorage);
        return loginFragment;
    }

    @Override
    public void onAttach(Context c){
        super.onAttach(c);
        // Left null when the host is not a MainActivity.
        mainActivity = c instanceof MainActivity ? (MainActivity) c : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept because later methods, setPrefix included, look up views in it.
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        ((TextView) rootView.findViewById(R.id.tv_logo)).setText(getString(R.string.app_name));

        etName = (EditText) rootView.findViewById(R.id.et_alert);
        etNumber = (EditText) rootView.findViewById(R.id.editText2);
        etMail = (EditText) rootView.findViewById(R.id.editText3);

        // The animations must exist before the help listeners can run, and both buttons must be
        // looked up before any watcher calls checkIfButtonShouldEnable, which uses them.
        initAnimation();
        setHelpScreen();
        setHelpListener();
        setEggrafiListener();
        setEisodosListener();
        setCountriesListener();

        // The same Pattern fields are passed here so the watcher can tell fields apart by
        // reference.
        setRegExListener(etName, namePattern);
        setRegExListener(etNumber, numberPattern);
        setRegExListener(etMail, mailPattern);
        showLicenseAgreement();


        return rootView;
    }







    /**
     * Attaches a watcher that, after each edit, re-runs the pattern on the full text, stores the
     * result in the flag of the field whose pattern matches by identity, then refreshes both
     * buttons.
     */
    private void setRegExListener(EditText editText, final Pattern pattern){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses ==, not equals, so only the three pattern fields of this fragment select a
                // flag.
                if(pattern == namePattern){
                    isNameValid = isValid(s.toString());
                }else if(pattern == numberPattern){
                    isNumberValid = isValid(s.toString());
                }else if(pattern == mailPattern){
                    isMailValid = isValid(s.toString());
                }
                Log.e("Info Validation ",isNameValid + "//" +isNumberValid+ "//"+isMailValid);
                checkIfButtonShouldEnable();
            }
            private boolean isValid(CharSequence s){
                return pattern.matcher(s).matches();
            }
        });
    }

    /**
     * Sign-up needs all three fields valid; sign-in needs only number and mail, since no name is
     * sent. For each button, a valid set gives the pressed style and enables it, otherwise it gets
     * the grey style and is disabled.
     */
    public void checkIfButtonShouldEnable(){
        if(isNameValid && isNumberValid && isMailValid){
            btEggrafi.setBackgroundResource(R.drawable.loginbuttonpressed);
            btEggrafi.setTextColor(getResources().getColor(R.color.taxifast_black));
            btEggrafi.setEnabled(true);
        } else {
            btEggrafi.setBackgroundResource(R.drawable.rounded_antique_design);
            btEggrafi.setTextColor(getResources().getColor(R.color.taxifast_grey));
            btEggrafi.setEnabled(false);
        }
        if(isNumberValid && isMailValid){
            btEisodos.setBackgroundResource(R.drawable.loginbuttonpressed);
            btEisodos.setTextColor(getResources().getColor(R.color.taxifast_black));
            btEisodos.setEnabled(true);
        } else {
            btEisodos.setBackgroundResource(R.drawable.rounded_antique_design);
            btEisodos.setTextColor(getResources().getColor(R.color.taxifast_grey));
            btEisodos.setEnabled(false);
        }
    }

    /**
     * Each value is trimmed and URL-encoded before going into the query string. With prefix "30"
     * and "6912345678" typed, number becomes "306912345678", which is kept for phase two.
     */
    private void signUp(){
        String name = transformToTrimmedEncoded(etName);
        number = prefix + transformToTrimmedEncoded(etNumber);
        String email = transformToTrimmedEncoded(etMail);
        String signUpUrl = "https://customers.dispatch.example/develop/scripts/elsario2/register.php?action=register1&number="+number+"&email="+email+"&agent="+ mainActivity.getUserSelectedAgent()+"&name="+name;
        Log.e(TAG, "signUp1 "+signUpUrl );
        // The "signUp1" tag names this request; its reply is read by analyzeResponseSignUp1.
        new AsyncedServerResponses(mainActivity, "signUp1").execute(signUpUrl);
        phase = "signUp1";
    }

    /**
     * Sends the same prefixed number and the email with action loginmanual and the app version;
     * the stored number is saved on success.
     */
    private void signIn(){
        number = prefix + transformToTrimmedEncoded(etNumber);
        String email = transformToTrimmedEncoded(etMail);
        String signInUrl = "https://customers.dispatch.example/develop/scripts/elsario2/register.php?action=loginmanual&number="+number+"&email="+email+"&agent="+ mainActivity.getUserSelectedAgent()+"&version="+ mainActivity.getAppVersion();
        Log.e(TAG, "signIn "+signInUrl );
        new AsyncedServerResponses(mainActivity, "signIn").execute(signInUrl);
        phase = "signIn";
    }

    /**
     * Second sign-up step; it reuses the number built by signUp, so it is meaningful only after
     * that call.
     */
    private void startSignUpPhaseTwo(String pin){
        String encodedPin;
        try {
            encodedPin = URLEncoder.encode(pin, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 encoding fails, the request goes out with an empty pin.
            encodedPin = "";
        }
        String signUpUrl = "https://customers.dispatch.example/develop/scripts/elsario2/register.php?action=register2&number="+number+"&userpin="+encodedPin+"&agent="+ mainActivity.getUserSelectedAgent()+"&version="+ mainActivity.getAppVersion();
        // the url carries the pin, so only the number is logged
        Log.e(TAG, "signUp2 "+number );
        new AsyncedServerResponses(mainActivity, "signUp2").execute(signUpUrl);
        phase = "signUp2";
    }

    /**
     * Trims, then URL-encodes as UTF-8, so "John Doe " becomes "John+Doe". Returns "" if encoding
     * throws.
     */
    private String transformToTrimmedEncoded(EditText editText){
        String textVariable = "";
        try {
            textVariable = URLEncoder.encode(editText.getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return textVariable;
    }

    /**
     * An empty reply means the login failed; any other reply is taken as the user pin and saved
     * with the number before the main screen is shown.
     */
    public void analyzeResponseSignIn(String response){
        switch (response){
            case "":
                useErrorAlert(getString(R.string.signin_wrong_data));
                break;
            default:
                dataStorage.saveData("number", number);
                dataStorage.saveData("userpin", response);
                mainActivity.whichFragmentToDisplay("MAIN");
                break;
        }
    }

    /**
     * Maps register1 codes: "1" asks for the pin, "2" and the negative codes and "" show their own
     * error messages. Any other reply matches no case and nothing happens.
     */
    public void analyzeResponseSignUp1(String response){
        switch (response){
            case "1":
                useVerificationAlert();
                break;
            case "2":
                useErrorAlert(getString(R.string.signup_already_registered));
                break;
            case "":
            case "-1":
                useErrorAlert(getString(R.string.signup_process_fail));
                break;
            case "-2":
                useErrorAlert(getString(R.string.signup_used_cell));
                break;
            case "-3":
                useErrorAlert(getString(R.string.signup_invalid_data));
                break;
        }
    }

    /**
     * Only "1" counts as success; the pin the user typed, not a server value, is saved with the
     * number.
     */
    public void analyzeResponseSignUp2(String response, final String pin){
        switch (response){
            case "1":
                dataStorage.saveData("number", number);
                dataStorage.saveData("userpin", pin);
                mainActivity.whichFragmentToDisplay("MAIN");
                break;
            default:
                useErrorAlert(getString(R.string.signup2_wrong_pin));
                break;
        }
    }

    /**
     * The popup cannot be cancelled and has only the left button, so the user must submit a pin to
     * close it. The pin is trimmed before it is sent.
     */
    private void useVerificationAlert(){
        final CustomPopUp verificationAlert = new CustomPopUp(mainActivity);
        verificationAlert.btRight.setVisibility(View.GONE);
        verificationAlert.dialog.setCancelable(false);
        verificationAlert.btLeft.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                KeyboardManagement.toggle(mainActivity);
                final String pin = verificationAlert.etAlert.getText().toString().trim();
                verificationAlert.dialog.dismiss();
                startSignUpPhaseTwo(pin);
            }
        });
    }

    /**
     * Hides the second button and the input field, leaving a message with one button that closes
     * the popup.
     */
    private void useErrorAlert(String errorMsg){
        final CustomPopUp errorAlert = new CustomPopUp(mainActivity);
        errorAlert.btRight.setVisibility(View.GONE);
        errorAlert.etAlert.setVisibility(View.GONE);
        errorAlert.tvAlert.setText(errorMsg);
        errorAlert.btLeft.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                errorAlert.dialog.dismiss();
            }
        });
    }

    /**
     * Shown every time the view is created; accepting only closes the dialog.
     */
    private void showLicenseAgreement(){
        final LicenseAgreement licenseAgreement = new LicenseAgreement(mainActivity);
        licenseAgreement.btAccept.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                licenseAgreement.dialog.dismiss();
            }
        });
    }

    private void setEggrafiListener(){
        btEggrafi = (Button) rootView.findViewById(R.id.btAccept);
        // Stays disabled until all three fields are valid.
        btEggrafi.setEnabled(false); // first set disabled
        btEggrafi.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                signUp();
            }
        });
    }

    private void setEisodosListener(){
        btEisodos = (Button) rootView.findViewById(R.id.btEisodos);
        // Stays disabled until number and mail are valid.
        btEisodos.setEnabled(false); // first set disabled
        btEisodos.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                signIn();
            }
        });
    }

    private void setCountriesListener(){
        btCountries = (ImageButton) rootView.findViewById(R.id.btCountries);
        btCountries.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                // Opens the country list, anchored on the flag button.
                new CountryAdapter(mainActivity, btCountries).displayListAlert();
            }
        });
    }

    private void setHelpListener(){
        final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);

        // The help image starts hidden or shown by the layout; this button fades it in.
        btHelp = (Button) rootView.findViewById(R.id.btHelp);
        btHelp.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                ivHelp.setVisibility(View.VISIBLE);
                ivHelp.startAnimation(animShow);
            }
        });
    }

    private void initAnimation(){
        animShow = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_in);
        animHide = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_out);
    }

    /**
     * Picks the help drawable by device language, e.g. "help_el" for Greek; getIdentifier returns
     * 0 when no drawable has that name. Tapping the image fades it out and hides it.
     */
    private void setHelpScreen(){
        final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);
        String language = Locale.getDefault().getLanguage();
        String imageName = "help_" + language;
        Log.d(TAG, "Image name: "+imageName);

        int resId = getResources().getIdentifier(imageName, "drawable", mainActivity.getPackageName());
        ivHelp.setImageResource(resId);

        ivHelp.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {
                ivHelp.startAnimation(animHide);
                ivHelp.setVisibility(View.GONE);
            }
        });
    }

    private void setInitialData(DataStorage dataStorage){
        this.dataStorage = dataStorage;
    }

    /**
     * Needs rootView, so it works only after onCreateView. It shows the code as "+30" and uses it
     * for the next signUp or signIn.
     */
    public void setPrefix(String prefix){
        TextView tvPrefix = (TextView) rootView.findViewById(R.id.tvPrefix);
        tvPrefix.setText("+"+prefix);
        this.prefix = prefix;
    }


}
