/*
 * Hosts the app's four screens as fragments in one container and routes network replies to them.
 * Startup goes from onCreate through a location permission check on Android M and later to
 * bootApp, which starts location updates and adds the launch fragment. AsyncedServerResponses
 * calls back into manageAsyncResults with a phase name; an auto sign-in reply picks the main or
 * login screen, and other phases go to the current login or main fragment. The public fields are
 * shared with those collaborators, and the lifecycle methods connect and disconnect the location
 * client and tell the push service whether the app is in the foreground.
 */
package com.elsario;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.elsario.fragments.InfoFragment;
import com.elsario.fragments.LaunchFragment;
import com.elsario.fragments.LoginFragment;
import com.elsario.fragments.MainFragment;
import com.elsario.popup.CustomPopUp;
import com.elsario.popup.MultiPurposePopUp;
import com.elsario.push.GcmIntentService;
import com.elsario.utils.KeyboardManagement;
import com.elsario.utils.OnOneOffClickListener;

public class MainActivity extends FragmentActivity implements FusedLocation.LocationDataListener {

    public Context context;
    public DataStorage dataStorage;
    /**
     * Each of these holds the instance most recently created by whichFragmentToDisplay and stays
     * null until that screen is first shown; that instance may already have been removed from the
     * container.
     */
    public LoginFragment loginFragment;
    public LaunchFragment launchFragment;
    public MainFragment mainFragment;
    public InfoFragment infoFragment;

    /**
     * True when the automatic sign-in at launch succeeded.
     */

    public boolean autoLoginPermitted=false;


    public VolleyRequests volleyRequests;
    public FusedLocation fusedLocation;
    /**
     * Null until the first location fix arrives in onNewLocationData.
     */
    public Location mostRecentLocation;
    public ValueBundle valueBundle;

    /**
     * The agent selected by the user.
     * */
    public String userSelectedAgent="taxifast";

    private static final String LOGIN_FRAGMENT = "LOGIN";
    private static final String LAUNCH_FRAGMENT = "LAUNCH";
    private static final String MAIN_FRAGMENT = "MAIN";
    private static final String INFO_FRAGMENT = "INFO";

    private long pressStartTime;
    private float pressedX;
    private float pressedY;
    /**
     * A touch counts as a tap when released within 1000 ms and within 15 dp of where it started.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    private static final int MAX_CLICK_DISTANCE = 15;

    /**
     * Request codes let onRequestPermissionsResult tell the location request from the call
     * request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 300;
    /**
     * The request code used to initiate the process of making a call. This ensures the
     * onRequestPermissionResult was indeed called from the completion of this call request.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // context is this activity.
        context=this;

        setCustomStatusBar();

        // Created before any permission check because both boot paths and the later callbacks use
        // them.
        volleyRequests=new VolleyRequests(this);
        dataStorage=new DataStorage(this);
        valueBundle=new ValueBundle();


        // Below Android M, permissions are granted at install time, so the app boots at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermissions();
        } else {
            bootApp();
        }


    }

    private void bootApp() {
        registerFusedLocation();
        whichFragmentToDisplay(LAUNCH_FRAGMENT);
    }

    private void checkLocationPermissions() {
        // Asks only when both fine and coarse location are denied; with either one granted the app
        // boots, and the request itself names only fine location.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);

        } else {
            bootApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // A denial shows a popup whose only button closes the activity, so the app does not
            // boot on this path.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bootApp();
            } else {
                final MultiPurposePopUp multiPurposePopUp = new MultiPurposePopUp(this);
                multiPurposePopUp.setContents(getString(R.string.no_location_permission),
                    getString(R.string.sidebar_exit), null);
                multiPurposePopUp.setOnPositiveClickListener(new OnOneOffClickListener() {
                    @Override
                    public void onOneOffClick(View v) {
                        multiPurposePopUp.dismissPopUp();
                        finish();
                    }
                });
            }
        }
        else if (requestCode == CALL_PHONE_REQUEST_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The activity finishes before the dial intent starts; the number comes from
                // mainFragment, which must exist by then.
                finish();
                startActivity(new Intent(Intent.ACTION_CALL)
                              .setData(Uri.parse("tel:" + mainFragment.callNumber)));
            } else {
                final MultiPurposePopUp multiPurposePopUp = new MultiPurposePopUp(this);
                multiPurposePopUp.setContents(getString(R.string.no_call_permission),
                                              getString(R.string.sidebar_exit), null);
                multiPurposePopUp.setOnPositiveClickListener(new OnOneOffClickListener() {
                    @Override
                    public void onOneOffClick(View v) {
                        multiPurposePopUp.dismissPopUp();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // fusedLocation is null until bootApp runs, so a resume while the permission dialog is
        // pending skips the connect.
        if(fusedLocation!=null){
            fusedLocation.connectGoogleApiClient();
        }

        GcmIntentService.setAppForeground(true, this);

        // A push message saved in storage while the app was away is shown now and then cleared.
        checkPendingPush();
    }

    @Override
    public void onPause(){
        super.onPause();

        if(fusedLocation!=null){
            fusedLocation.disconnectGoogleApiClient();
        }

        GcmIntentService.setAppForeground(false, this);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        volleyRequests.stopRequests();

    }

    // Override the onBackPressed() so to control the back button as supposed in Android.
    @Override
    public void onBackPressed() {

        // Back does nothing while the launch fragment is shown; otherwise an empty back stack asks
        // to exit and a non-empty one pops its top entry, which whichFragmentToDisplay only ever
        // makes the info screen.
        int index = getSupportFragmentManager().getBackStackEntryCount();

        if (!getDisplayedFragment().equals(LAUNCH_FRAGMENT)) {

            if (index == 0) {

                useExitAlert();

            } else {

                getSupportFragmentManager().popBackStack();

            }

        }

    }


    /**
     * Creates a fresh fragment for the given name on each call and puts it in R.id.container; an
     * unknown name does nothing. Launch and info are added on top of what is there, login and main
     * replace it, and only info goes on the back stack so back can remove it.
     * commitAllowingStateLoss lets async callbacks switch screens after the state is saved without
     * an exception, at the cost that such a change may be lost if the activity is recreated.
     */
    public void whichFragmentToDisplay(String fragmentName){


        FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction();


        switch (fragmentName){

            case LAUNCH_FRAGMENT:

                launchFragment=LaunchFragment.newInstance(dataStorage);

                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing,R.anim.nothing,R.anim.slide_out_bottom);
                fragmentTransaction.add(R.id.container,launchFragment,fragmentName).commitAllowingStateLoss();

                break;


            case LOGIN_FRAGMENT:

                loginFragment=LoginFragment.newInstance(dataStorage);
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing,R.anim.nothing,R.anim.slide_out_bottom);
                fragmentTransaction.replace(R.id.container,loginFragment,fragmentName).commitAllowingStateLoss();

                break;


            case MAIN_FRAGMENT:

                mainFragment= MainFragment.newInstance(dataStorage);
                fragmentTransaction.replace(R.id.container,mainFragment,fragmentName).commitAllowingStateLoss();

                break;

            case INFO_FRAGMENT:

                infoFragment=InfoFragment.newInstance();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.nothing, R.anim.nothing, R.anim.slide_out_right);
                fragmentTransaction.add(R.id.container, infoFragment, fragmentName).addToBackStack(INFO_FRAGMENT).commitAllowingStateLoss();


                break;


        }

    }


    public String getDisplayedFragment(){

        // findFragmentById returns the fragment added last to the container, so with info added
        // over main this reports INFO; "None yet..." comes back when the container is empty or
        // holds another type.
        Fragment fragment= getSupportFragmentManager().findFragmentById(R.id.container);
        String fragmentStringName="None yet...";

        if(fragment instanceof  LaunchFragment){
            fragmentStringName=LAUNCH_FRAGMENT;
        }else if(fragment instanceof  LoginFragment){
            fragmentStringName=LOGIN_FRAGMENT;
        }else if(fragment instanceof  MainFragment){
            fragmentStringName=MAIN_FRAGMENT;
        }else if(fragment instanceof  InfoFragment){
            fragmentStringName=INFO_FRAGMENT;
        }

        return fragmentStringName;

    }


    public void checkPendingPush(){

        String push = dataStorage.getData("push");

        // The stored value "empty" marks that no push is waiting.
        if (!push.equals("empty")) {
            showPushAlert(push);
        }

    }

    public void showPushAlert(String pushAnnouncement){

        // Pop-up alert showing the stored push message.

        final MultiPurposePopUp multiPurposePopUp = new MultiPurposePopUp(this);
        multiPurposePopUp.setContents(pushAnnouncement,getString(R.string.alert_ok),null);
        multiPurposePopUp.setOnPositiveClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View v) {

                multiPurposePopUp.dismissPopUp();

            }
        });

        //Resetting push data after this invocation.
        dataStorage.saveData("push","empty");

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The == test works because getDisplayedFragment returns these very constant objects; tap
        // detection runs only on the login screen.
        if(getDisplayedFragment()==LOGIN_FRAGMENT) {

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    pressStartTime = System.currentTimeMillis();
                    pressedX = ev.getX();
                    pressedY = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    long pressDuration = System.currentTimeMillis() - pressStartTime;
                    // Example: a 300 ms press that moves 10 px on a density 2.0 screen measures 5
                    // dp, counts as a tap and hides the keyboard. The event is passed on in every
                    // case, so the tap still reaches its view.
                    if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, ev.getX(), ev.getY()) < MAX_CLICK_DISTANCE) {

                        // Click event has occurred
                        KeyboardManagement.hide(this);
                    }
                }
            }

        }

        return super.dispatchTouchEvent(ev);

    }


    /**
     * Straight-line distance between the two points in pixels, converted to dp so the tap
     * threshold means the same on any screen density.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private float pxToDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }


    /**
     * responseOne is the status, or for "getAgents" the raw reply body, and responseTwo is the
     * userpin, null for "getAgents". Replies for a fragment that is null or no longer added are
     * dropped, and unknown phases are ignored.
     */
    public void manageAsyncResults(String responseOne, String responseTwo, final String phase){

        switch (phase){

            case "autoSignIn":
                /* If the SignIn completes successfully using the userPin, take the user to the main-fragment
                 * if not, the user gets to the LoginFragment to sign-up.
                 * */

                checkStatusAutoSignIn(responseOne);

                break;

            case "signIn":

                if (loginFragment != null && loginFragment.isAdded()) {
                    loginFragment.analyzeResponseSignIn(responseTwo);
                }

                break;

            case "signUp1":

                if (loginFragment != null && loginFragment.isAdded()) {
                    loginFragment.analyzeResponseSignUp1(responseOne);
                }

                break;

            case "signUp2":

                if (loginFragment != null && loginFragment.isAdded()) {
                    loginFragment.analyzeResponseSignUp2(responseOne, responseTwo);
                }

                break;

            case "getAgents":

                if (mainFragment != null && mainFragment.isAdded()) {
                    mainFragment.analyzeAgentResponse(responseOne);
                }

                break;

        }


    }


    /**
     * Only the exact string "1" leads to the main screen; any other value, including "" after a
     * failed or non-JSON reply, leads to the login screen.
     */
    private void checkStatusAutoSignIn(String status){

        /*Checks the return status from the AutoSignIn attempt, in order to specify
        * whether or not to invoke the "SignIn" fragment to the user.
       * */

        switch (status){

            case "1":

                whichFragmentToDisplay(MAIN_FRAGMENT);
                autoLoginPermitted=true;
                break;

            default:
                whichFragmentToDisplay(LOGIN_FRAGMENT);
                autoLoginPermitted=false;
                break;

        }

    }

    public void registerFusedLocation(){
        // The listener is set before the location process starts so the first fix already reaches
        // onNewLocationData.
        fusedLocation = new FusedLocation();
        fusedLocation.setListener(this);
        fusedLocation.initiateLocationProcess(this);
    }

    @Override
    public void onNewLocationData(Location mostRecentLocation) {
        this.mostRecentLocation = mostRecentLocation;
        valueBundle.setUserLatitude(mostRecentLocation.getLatitude());
        valueBundle.setUserLongitude(mostRecentLocation.getLongitude());
    }

    //Change status bar color on Lollipop and newer
    private void setCustomStatusBar()
    {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this,R.color.taxifast_black));
        }

    }

    public void setUserSelectedAgent(String userSelectedAgent){
        this.userSelectedAgent=userSelectedAgent;
    }

    /**
     * When the stored "number" equals this one fixed value, "develop" is returned whatever agent
     * was selected; otherwise the selection, "taxifast" by default.
     */
    public String getUserSelectedAgent(){
        if(dataStorage.getData("number").equals("301234567890")){
            return "develop";
        }else{
            return userSelectedAgent;
        }
    }

    public String getAppVersion(){
        // Stays "0" if the package lookup fails.
        String version = "0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    public void useExitAlert(){

        // The left button closes the alert and then the activity, the right one only closes the
        // alert; the popup's text field is hidden.
        final CustomPopUp exitAlert=new CustomPopUp(this);

        exitAlert.tvAlert.setText(getString(R.string.exit_message) +  getString(R.string.app_name) + getString(R.string.questionmark));
        exitAlert.etAlert.setVisibility(View.GONE);

        exitAlert.btLeft.setText(getString(R.string.exit_yes));
        exitAlert.btRight.setText(getString(R.string.exit_no));

        exitAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert.dialog.dismiss();
                finish();

            }
        });


        exitAlert.btRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exitAlert.dialog.dismiss();

            }
        });


    }

}
