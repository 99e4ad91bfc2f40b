/*
 * Lets the user edit a comma-separated preference string, clipec, made of five toggle flags and a
 * car-brand position. The toggles are set from the string passed in, and on submit a new string is
 * built from the toggles and the spinner and handed to the listener. The brand list arrives
 * asynchronously: the constructor registers this object for responses and errors, shows the dialog
 * and then requests the brands. handleBrandsJSON fills the spinner when the tagged response
 * arrives; until then selectedCarBrand stays 0. setListener must be called before submit, because
 * the listener is invoked without a null check.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.VolleyRequests;
import com.elsario.utils.OnOneOffClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
this class handles the preferences popup that the user uses to set his preferences
 */

public class PreferencesPopUp implements VolleyRequests.ResponseListener, VolleyRequests.ErrorListener {

    /**
     * Tag passed with the brands request; onVolleyResponse matches it to pick out that response.
     */
    public static final String GET_BRANDS_REQUEST = "GET_BRANDS";

    private MainActivity mainActivity;
    private PopUpCallbackListener popUpCallbackListener;
    private Dialog dialog;
    private VolleyRequests volleyRequests;

    /**
     * Six comma-separated fields. The one-character pet, smoking, item, pay and credit flags sit
     * at indexes 0, 2, 4, 6 and 8, and the brand position starts at index 10, e.g. "1,0,0,1,0,12".
     */
    private String clipec = "";
    /**
     * Spinner position of the chosen brand. Position 0 is the placeholder entry, so real brands
     * start at 1.
     */
    private Integer selectedCarBrand = 0;

    public PreferencesPopUp(MainActivity mainActivity, VolleyRequests volleyRequests, String clipec) {

        this.mainActivity = mainActivity;
        this.clipec = clipec;
        this.volleyRequests = volleyRequests;

        this.volleyRequests.setResponseListener(this, this.getClass().getSimpleName());
        this.volleyRequests.setErrorListener(this, this.getClass().getSimpleName());

        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_preferences);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The content view is already set, so the brands response can find the spinner in this
        // dialog whenever it arrives.
        managePreferencesPopUp();
        dialog.show();

        //starts a volley request to download the car brands data
        downloadSpinnerValues();

    }

    public void setListener(PopUpCallbackListener listener) {
        popUpCallbackListener = listener;
    }


    @Override
    public void onVolleyResponse(String requestTag, String response) {

        // Responses carrying any other tag are ignored.
        if (requestTag.equals(GET_BRANDS_REQUEST)) {
            Log.e("com.autotaxi", requestTag + response);
            handleBrandsJSON(response);
        }

    }

    /**
     * Errors are only logged. The progress view stays visible and the spinner gets no entries, so
     * a submit writes brand 0.
     */
    @Override
    public void onVolleyError(String requestTag, String error) {
        Log.e("com.autotaxi", error);
    }

    private void managePreferencesPopUp() {

        setExistingClipecValues();

        //when the user presses the close button then dismiss the popUp
        View btCancel = dialog.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {
                dismissPopUp();
            }
        });

        //when the user presses the submit button then return the clipec of what he chose
        View btSubmit = dialog.findViewById(R.id.bt_submit);
        btSubmit.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {

                ToggleButton btPet = (ToggleButton) dialog.findViewById(R.id.bt_pet);
                ToggleButton btSmoking = (ToggleButton) dialog.findViewById(R.id.bt_smoking);
                ToggleButton btItem = (ToggleButton) dialog.findViewById(R.id.bt_item);
                ToggleButton btPay = (ToggleButton) dialog.findViewById(R.id.bt_pay);
                ToggleButton btCredit = (ToggleButton) dialog.findViewById(R.id.bt_credit);

                // The template gives every field a one-character default, with the flags at
                // indexes 0, 2, 4, 6 and 8 and the brand at 10. For example, pet and credit
                // checked with brand position 3 gives "1,0,0,0,1,3".
                StringBuilder sb = new StringBuilder("0,0,0,0,0,0");

                if (btPet.isChecked()) {
                    sb.setCharAt(0, '1');
                }
                if (btSmoking.isChecked()) {
                    sb.setCharAt(2, '1');
                }
                if (btItem.isChecked()) {
                    sb.setCharAt(4, '1');
                }
                if (btPay.isChecked()) {
                    sb.setCharAt(6, '1');
                }
                if (btCredit.isChecked()) {
                    sb.setCharAt(8, '1');
                }

                // The whole position is stored, so 12 is written as "12".
                sb.replace(10, 11, selectedCarBrand.toString());

                popUpCallbackListener.onNewPopUpData(sb.toString());
                dismissPopUp();

            }
        });

    }

    private void setExistingClipecValues() {
        // Empty and all-zero strings leave every toggle unchecked. Any other string must have at
        // least nine characters, since charAt(8) is read. For example, "1,0,0,1,0,12" checks pet
        // and pay.
        if (!clipec.equals("") && !clipec.equals("0,0,0,0,0,0")) {
            ToggleButton btPet = (ToggleButton) dialog.findViewById(R.id.bt_pet);
            ToggleButton btSmoking = (ToggleButton) dialog.findViewById(R.id.bt_smoking);
            ToggleButton btItem = (ToggleButton) dialog.findViewById(R.id.bt_item);
            ToggleButton btPay = (ToggleButton) dialog.findViewById(R.id.bt_pay);
            ToggleButton btCredit = (ToggleButton) dialog.findViewById(R.id.bt_credit);

            if (Character.toString(clipec.charAt(0)).equals("1")) {
                btPet.setChecked(true);
            }
            if (Character.toString(clipec.charAt(2)).equals("1")) {
                btSmoking.setChecked(true);
            }
            if (Character.toString(clipec.charAt(4)).equals("1")) {
                btItem.setChecked(true);
            }
            if (Character.toString(clipec.charAt(6)).equals("1")) {
                btPay.setChecked(true);
            }
            if (Character.toString(clipec.charAt(8)).equals("1")) {
                btCredit.setChecked(true);
            }
        }
    }

    private void downloadSpinnerValues() {

        // Adds the action, the stored number and pin, the device language such as "en" and the
        // selected agent. Uri.Builder encodes each value as a query parameter.
        String url = Uri.parse("https://dispatch.example/develop/scripts/elsario2/client/map/calltaxi.php?").buildUpon()
                .appendQueryParameter("action", "loadmarkes")
                .appendQueryParameter("number", mainActivity.dataStorage.getData("number"))
                .appendQueryParameter("pin", mainActivity.dataStorage.getData("userpin"))
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .appendQueryParameter("agent", mainActivity.getUserSelectedAgent())
                .build().toString();

        // The reply arrives through onVolleyResponse under GET_BRANDS_REQUEST.
        volleyRequests.makeRequest(GET_BRANDS_REQUEST, url, 10000);

    }

    private void handleBrandsJSON(String JSONstring) {

        // expects a JSON array of objects, each with a "marka" field holding the brand name

        List<String> spinnerArray = new ArrayList<>();

        // The placeholder goes in at position 0 before parsing, so it survives a JSON error. Each
        // brand is placed at i + 1, so JSON index 0 becomes spinner position 1. Brands read before
        // a parse failure are kept.
        try {
            String defaultValue = mainActivity.getString(R.string.spinner_default);
            spinnerArray.add(0, defaultValue);
            JSONArray array = new JSONArray(JSONstring);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                spinnerArray.add(i + 1, object.getString("marka"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Spinner mySpinner = (Spinner) dialog.findViewById(R.id.spinner_brands);
        mySpinner.setPopupBackgroundResource(R.drawable.rounded_black_design);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                mainActivity, R.layout.spinner_style, R.id.tv_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_style);
        mySpinner.setAdapter(spinnerArrayAdapter);

        // Every position the spinner reports is stored in selectedCarBrand, which submit writes
        // into the string. The listener is attached before the restore below, so it receives that
        // position too.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCarBrand = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Restores the brand from index 10 to the end of the string. For example, "1,0,0,1,0,12"
        // selects position 12, which must exist in the downloaded list.
        if (!clipec.equals("") && !clipec.equals("0,0,0,0,0,0")) {
            mySpinner.setSelection(Integer.parseInt(clipec.substring(10)));
        }

        // The loading indicator is hidden only here, after a brands response has been handled.
        dialog.findViewById(R.id.progress_brands).setVisibility(View.GONE);
    }

    public void dismissPopUp() {
        dialog.dismiss();
    }

    public interface PopUpCallbackListener {
        public void onNewPopUpData(String clipec);
    }

}
