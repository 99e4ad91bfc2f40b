/*
 * Runs the launch screen's startup checks and then decides where to go. It requires a network,
 * location services and Google Play services, in that order, and shows a prompt for the first one
 * missing. The internet and location prompts can rerun the whole check, so the flow repeats until
 * all pass or the activity finishes. When all pass, a 1.5 s timer reads the stored number and pin
 * and either starts automatic sign-in or asks the activity for the login screen. The DataStorage
 * comes only through newInstance, and the activity reference comes from onAttach.
 */
package com.elsario.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsario.AsyncedServerResponses;
import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.popup.CustomPopUp;
import com.elsario.utils.OnOneOffClickListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LaunchFragment extends Fragment {

    /**
     * Class constants
     */
    private static final String TAG = "com.autotaxi";

    MainActivity mainActivity;
    DataStorage dataStorage;

    /**
     * The storage is kept in a field, not in fragment arguments; a null storage sends the user to
     * login.
     */
    public static LaunchFragment newInstance(DataStorage dataStorage) {
        LaunchFragment fragment = new LaunchFragment();
        fragment.setInitialData(dataStorage);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mainActivity = (context instanceof MainActivity ? (MainActivity) context :
            null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_launch, container, false);
        // The checks run each time the view is created, on the main thread, before the view is
        // returned.
        initiateOperations();
        return rootView;
    }

    private void setInitialData(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    private void initiateOperations() {
        if (areResourcesAvailable()) switchToNextFragment();
    }

    private void switchToNextFragment() {
        // The interval equals the total, so this acts as a single 1.5 s delay; onTick does
        // nothing.
        new CountDownTimer(1500, 1500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The literal empty marks a missing value. Both stay empty when there is no
                // storage, which leads to the login screen, and sign-in is tried only when both
                // the number and the pin are present.
                String number = "empty";
                String userPin = "empty";

                if (dataStorage != null) {
                    number = dataStorage.getData("number");
                    userPin = dataStorage.getData("userpin");
                }

                if (!number.equals("empty") && !userPin.equals("empty")) {
                    String signinUrl = "https://customers.example/develop/scripts/elsario2/" +
                        "register.php?action=register2&number=" + number + "&userpin=" + userPin + "&version=" + mainActivity.getAppVersion();
                    // Keep the pin out of the log
                    Log.d(TAG, signinUrl.replace("&userpin=" + userPin, "&userpin=***"));
                    // The sign-in request carries the number, pin and app version as query
                    // parameters and is handed to AsyncedServerResponses under the autoSignIn key.
                    new AsyncedServerResponses(mainActivity, "autoSignIn").execute(signinUrl);
                } else {
                    mainActivity.whichFragmentToDisplay("LOGIN");
                }
            }
        }.start();
    }

    private boolean areResourcesAvailable() {
        // Nesting stops at the first failing check, so only one prompt shows at a time, and Play
        // services are never checked without network and location.
        if (isNetworkAvailable()) {
            if (isGpsAvailable()) {
                if (areGooglePlayServicesAvailable()) {
                    return true;
                }
            } else {
                useLocationAlert();
            }
        } else {
            useInternetAlert();
        }

        return false;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any reported active network counts; its connected state is not checked.
        return activeNetworkInfo != null;
    }

    private boolean isGpsAvailable() {
        // Zero equals LOCATION_MODE_OFF, so a missing setting or an empty provider list counts as
        // location off.
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(mainActivity.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            locationProviders = Settings.Secure.getString(mainActivity.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Older releases keep a comma-separated provider list, mapped here onto the newer mode
            // values. For example, a list holding only network gives battery saving, which still
            // passes, so any location mode passes, not only one using GPS.
            if (!TextUtils.isEmpty(locationProviders)) {
                if (locationProviders.contains("gps") && locationProviders.contains("network"))
                    locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                else if (locationProviders.contains("gps"))
                    locationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                else if (locationProviders.contains("network"))
                    locationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
            }
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private void useInternetAlert() {
        final CustomPopUp exitAlert = new CustomPopUp(mainActivity);

        exitAlert.tvAlert.setText(mainActivity.getString(R.string.launch_no_internet));
        exitAlert.etAlert.setVisibility(View.GONE);
        exitAlert.btLeft.setText(getString(R.string.no_internet_enter));
        exitAlert.btRight.setText(getString(R.string.no_internet_settings));
        exitAlert.setCancelable(false);

        exitAlert.btLeft.setOnClickListener(new OnOneOffClickListener() {
            public void onOneOffClick(View v) {
                // Retrying dismisses this prompt and reruns every check from the start, so a
                // still-missing resource opens a new prompt.
                exitAlert.dialog.dismiss();
                initiateOperations();
            }
        });

        exitAlert.btRight.setOnClickListener(new OnOneOffClickListener() {
            public void onOneOffClick(View v) {
                // Opening settings leaves the prompt in place, so the user returns to it and can
                // retry.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    public void useLocationAlert() {
        // Works the same way as the internet prompt, but its right button opens the location
        // source settings.
        final CustomPopUp locationAlert = new CustomPopUp(mainActivity);

        locationAlert.tvAlert.setText(mainActivity.getString(R.string.location_message));
        locationAlert.etAlert.setVisibility(View.GONE);
        locationAlert.btLeft.setText(getString(R.string.no_internet_enter));
        locationAlert.btRight.setText(getString(R.string.no_internet_settings));
        locationAlert.setCancelable(false);

        locationAlert.btLeft.setOnClickListener(new OnOneOffClickListener() {
            public void onOneOffClick(View v) {
                locationAlert.dialog.dismiss();
                initiateOperations();
            }
        });

        locationAlert.btRight.setOnClickListener(new OnOneOffClickListener() {
            public void onOneOffClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    private boolean areGooglePlayServicesAvailable() {
        boolean availability = true;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(mainActivity /* context */);

        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d(TAG, "Google Play Services available.");
        } else {
            Log.d(TAG, "Google Play Services unavailable. Prompting user for download...");
            // Request code 1 goes with the dialog's resolution intent. The dialog cannot be
            // cancelled, and any dismissal finishes the activity, so the app does not continue
            // without Play services.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, mainActivity, 1);
            availability = false;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mainActivity.finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }

        return availability;
    }

}
