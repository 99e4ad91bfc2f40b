/*
 * Runs the main screen: creating the view starts a 100 ms poll of the activity's latest location,
 * and a fix leads to a request for the nearest agents. The agent result is parsed into an exit
 * dialog or an agent picker. The picker's choice either logs a call and dials the agent's phone,
 * or selects the agent and sets up the title, buttons and map subfragment. Subfragments are added
 * to and removed from the sub_container by tag. mainActivity, taken in onAttach, is used by nearly
 * every step.
 */
package com.elsario.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsario.AsyncedServerResponses;
import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.drawer.TheDrawer;
import com.elsario.popup.AgentPopUp;
import com.elsario.popup.CustomPopUp;
import com.elsario.push.PushRegistrator;
import com.elsario.utils.OnOneOffClickListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

	/**
	 * Each reference holds the last instance this fragment added, which whichFragmentToRemove
	 * later removes.
	 */
	private DummySubFragment dummySubFragment;
	private MapSubFragment mapSubFragment;
	private SpecificationsSubFragment specificationsSubFragment;
	private WebviewSubFragment webviewSubFragment;
	
	private RelativeLayout btMenu, btInfo;
	private TextView tvLogo;
	private TheDrawer theDrawer;
	
	/**
	 * Milliseconds counted by the location timer, 100 per tick.
	 */
	private long elapsed;
	private Timer countDownToLocationTimer;
	private MainActivity mainActivity;
	public View rootView;
	
	PushRegistrator pushRegistrator;
	private String number = "", pin = "";
	
	public static final String 
	DUMMY_SUBFRAGMENT = "DUMMY_SUBFRAGMENT", 
	MAP_SUBFRAGMENT = "MAP_SUBFRAGMENT", 
	WEBVIEW_SUBFRAGMENT = "WEBVIEW_SUBFRAGMENT", 
	SPECIFICATIONS_SUBFRAGMENT = "SPECIFICATIONS_SUBFRAGMENT";
	
	/**
	 * Reads the number and user pin from storage into plain fields rather than into an arguments
	 * Bundle.
	 */
	public static MainFragment newInstance(DataStorage dataStorage){
		MainFragment fragment = new MainFragment();
		fragment.number = dataStorage.getData("number");
		fragment.pin = dataStorage.getData("userpin");
		return fragment;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stays null when the host is not a MainActivity, and useLocationCountDown then starts
		// nothing.
		mainActivity = (context instanceof MainActivity) ? (MainActivity) context: null;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		useLocationCountDown();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the polling task once the view is gone, so it no longer touches the dialog or the
		// activity.
		if (countDownToLocationTimer != null)
			countDownToLocationTimer.cancel();
	}

	/**
	 * Runs only after an agent is chosen, so the title shows the agent's name and the menu and
	 * info buttons have no listeners before that point.
	 */
	private void initMainFragment(String comesFrom) {
		tvLogo = (TextView) rootView.findViewById(R.id.tvTitle);
		tvLogo.setText(comesFrom);
		setMenuButtonListener();
		setInfoButtonListener();
		whichFragmentToDisplay(MAP_SUBFRAGMENT);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The drawer must exist before the menu button is clicked, because that listener opens
		// theDrawer.drawer.
		if (theDrawer == null)
			theDrawer = new TheDrawer(mainActivity);
		initiatePushNotifications();
	}
	
	/**push notifications initializer*/
	private void initiatePushNotifications(){
		if (pushRegistrator == null)
			if ((number != null) || (pin != null))
				new PushRegistrator(mainActivity).registerPushNotifications(number, pin);
	}
	
	private void setMenuButtonListener(){
		btMenu = (RelativeLayout) rootView.findViewById(R.id.bt_menu);
		btMenu.setOnClickListener(new OnOneOffClickListener() {
			@Override
			@SuppressLint("InlinedApi")
			public void onOneOffClick(View v) {
				theDrawer.drawer.openDrawer(Gravity.LEFT);
			}
		});
	}

	private void setInfoButtonListener(){
		btInfo = (RelativeLayout) rootView.findViewById(R.id.bt_info);
		btInfo.setOnClickListener(new OnOneOffClickListener() {
			@Override
			public void onOneOffClick(View v) {
				mainActivity.whichFragmentToDisplay("INFO");
			}
		});
	}
	
	public String getNumber() {
		return number;
	}

	public String getPin() {
		return pin;
	}
				
	/**
	 * Stores the coordinates in the activity's valueBundle either way, but only sends the request
	 * once the activity has a location. Doubles are concatenated as text, so 37.98 and 23.72 give
	 * lat=37.98&lon=23.72.
	 */
	private void getAvailableAgents(double latitude, double longitude){
		mainActivity.valueBundle.setAgentLatitude(latitude);
		mainActivity.valueBundle.setAgentLongitude(longitude);
		if (mainActivity.mostRecentLocation != null){
			String url = "https://customers.cabservice.example/develop/scripts/elsario2/customers.php?action=getnearest&lat="+latitude+"&lon="+longitude;
			Log.e("com.autotaxi", url);
			new AsyncedServerResponses(mainActivity, "getAgents").execute(url);
		}
	}
	
	/**
	 * An empty array shows the no-centers exit dialog and any other array opens the agent picker.
	 * Text that is not a JSON array, or a picker error, shows the request-failed exit dialog
	 * instead.
	 */
	public void analyzeAgentResponse(String result){
		Log.e("com.autotaxi", "AGENT RESULTS: "+result);
		try {
			JSONArray centersArr = new JSONArray(result);
			if (centersArr.length() == 0)
				handleNoCenter();
			else
				handleManyCenters(centersArr);
		} catch (JSONException e) {
			e.printStackTrace();
			useExitDialog(R.string.request_failed);
		}
	}
	
	private void handleNoCenter(){
		useExitDialog(R.string.no_centers);
	}
	
	private void handleManyCenters(JSONArray jArr) throws JSONException {
		new AgentPopUp(mainActivity, jArr, mainActivity.mostRecentLocation);
	}
	
	public String callNumber;
	
	/**
	 * Fields not read before a JSONException stay empty. If agent is missing or empty, the call
	 * branch runs with whatever phone1 and idkedrou were read. Example:
	 * {"agent":"","phone1":"555","idkedrou":"7"} logs idkedrou 7 and dials 555.
	 */
	public void callbackFromAgentListDialog(JSONArray jArr, int selected){
		String agentCode = "", phone1 = "", idkedrou = "", name = "";
		JSONObject agent;
		try {
			agent = jArr.getJSONObject(selected);
			agentCode = agent.getString("agent");
			name = agent.getString("name");
			phone1 = agent.getString("phone1");
			idkedrou = agent.getString("idkedrou");
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		if (agentCode.equals("")) {
			//log the call on the server before calling the center
			String url = "http://customers.cabservice.example/develop/scripts/elsario2/customers.php?action=logcall&idkedrou="+idkedrou;
			new AsyncedServerResponses(mainActivity, "noResults").execute(url);
			makeCall(phone1);
		}
		else{
			mainActivity.setUserSelectedAgent(agentCode);
			initMainFragment(name);
		}
	}
	
	/**
	 * The number is kept in callNumber so it outlives this call while the permission request is
	 * pending. On API 23 and above without CALL_PHONE, only the request is made here. Otherwise
	 * the activity is finished and ACTION_CALL is started with the tel: URI.
	 */
	private void makeCall(String phone1){
		callNumber = phone1;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(mainActivity,
				Manifest.permission.CALL_PHONE) !=
				PackageManager.PERMISSION_GRANTED) {
				//ask for permission
				ActivityCompat.requestPermissions(mainActivity,
					new String[]{Manifest.permission.CALL_PHONE},
					CALL_PHONE_REQUEST_CODE);
			} else {
				//close the app
				mainActivity.finish();
				//start call activity
				Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + callNumber));
				startActivity(callIntent);
			}
		} else {
			//close the app
			mainActivity.finish();
			//start call activity
			Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + callNumber));
			startActivity(callIntent);
		}
	}
	
	/**
	 * Passed to requestPermissions, so the activity's permission result arrives with this code.
	 */
	public static final int CALL_PHONE_REQUEST_CODE = 123;
	
	/**
	 * Overload for a point picked on the map. It reuses the nearest-agents request with the given
	 * coordinates.
	 */
	public void callbackFromAgentListDialog(double latitude, double longitude){ //for manual map center selection
		getAvailableAgents(latitude, longitude);
	}
	
	public void dismissCoverIfOpen(){
		ImageView ivCover = (ImageView) rootView.findViewById(R.id.cover);
		// Acts only while the cover is visible, so repeated calls do nothing.
		if (ivCover.getVisibility() == View.VISIBLE){
			Animation growingDim = AnimationUtils.loadAnimation(mainActivity, R.anim.grow_fade);
			ivCover.startAnimation(growingDim);
			ivCover.setVisibility(View.GONE);
		}
	}

	private void useLocationCountDown(){
		if (mainActivity != null) {
			createProgressDialog();
			TimerTask countDownToLocationFix = new TimerTask() {
					@Override
					public void run() {
						// The task first runs after 100 ms and then every 100 ms, so 100 ticks
						// reach 10000 ms. A fix that appears at 2.35 s is picked up on the 2.4 s
						// tick.
						elapsed += 100L;
						if (elapsed >= 10000L) {// no location fix in time, offer to exit
							cancel();
							if (mainActivity != null)
								hideProgressDialog();

							// The exit dialog is built on the UI thread, because this task runs on
							// the Timer's own thread.
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									useExitDialog(R.string.no_location);
								}
							});
							return;
						}
						Location location = mainActivity.mostRecentLocation;
						if (location != null) {
							if (mainActivity != null)
								hideProgressDialog();
							getAvailableAgents(location.getLatitude(), location.getLongitude());
							// Cancelling after the request stops any further polls from sending it
							// again.
							cancel();
						}
					}
				};
			countDownToLocationTimer = new Timer();
			countDownToLocationTimer.scheduleAtFixedRate(countDownToLocationFix, 100, 100);
		}
	}
	
	/**
	 * Both the button and a cancel, such as back or a tap outside, dismiss the dialog and finish
	 * the activity, so every way out of it ends the app.
	 */
	private void useExitDialog(int message){
		final CustomPopUp exitAlert = new CustomPopUp(mainActivity);
		exitAlert.tvAlert.setText(mainActivity.getString(message));
		exitAlert.etAlert.setVisibility(View.GONE);
		exitAlert.btLeft.setVisibility(View.GONE);
		exitAlert.btRight.setText(getString(R.string.sidebar_exit));
		exitAlert.dialog.setCancelable(true);
		exitAlert.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				exitAlert.dialog.dismiss();
				mainActivity.finish();
			}
		});
		exitAlert.btRight.setOnClickListener(new OnOneOffClickListener() {
			@Override
			public void onOneOffClick(View v) {
				exitAlert.dialog.dismiss();
				mainActivity.finish();
			}
		});
	}
	
	/** shows progress dialogs and inits dialog properties*/
	private AlertDialog progressDialog;
	public void createProgressDialog () {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mainActivity, 
				R.style.MyProgressDialogStyle);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setMessage(getString(R.string.progress_message));
		// Not cancelable, so it stays until hideProgressDialog dismisses it.
		builder.setCancelable(false);
		progressDialog = builder.create();
		/* Creates the ProgressBar*/
		ProgressBar progressBar = new ProgressBar(mainActivity, 
				null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);
		/* Places the ProgressBar within a LinearLayout*/
		LinearLayout linearLayout = new LinearLayout(mainActivity);
		// 200 pixels of side padding narrow the horizontal bar.
		linearLayout.setPadding(200, 0, 200, 0);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(progressBar);/* Adds the ProgressBar to the LinearLayout*/
		progressDialog.setView(linearLayout);/* Sets the LinearLayout to be the View of the progressDialog*/
		// show() must come before findViewById, because the dialog's message view exists only once
		// the dialog is shown.
		progressDialog.show();
		TextView message = (TextView) progressDialog.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
		//remove the dim
		Window dialogWindow = progressDialog.getWindow();
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//change dialog position
		WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
		// Pins the dialog to the bottom centre of the screen instead of the middle.
		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		dialogWindow.setAttributes(wlp);
	}
	
	public void hideProgressDialog(){
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * Shows the subfragment with the given tag.
	 * @param fragmentTag tag of the subfragment to show
	 */
	public void whichFragmentToDisplay(String fragmentTag) {
		FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
		switch (fragmentTag) {
			case MAP_SUBFRAGMENT:
				// A new map instance is added on every call.
				mapSubFragment = MapSubFragment.newInstance(MainFragment.this);
				ft.add(R.id.sub_container, mapSubFragment, fragmentTag).commitAllowingStateLoss();
				break;
			case SPECIFICATIONS_SUBFRAGMENT:
				specificationsSubFragment = SpecificationsSubFragment.newInstance(MainFragment.this);
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.nothing, R.anim.nothing, R.anim.slide_out_right);
				// Added to the back stack under its tag, so back slides it out again.
				ft.add(R.id.sub_container, specificationsSubFragment, fragmentTag).addToBackStack(fragmentTag).commitAllowingStateLoss();
				break;
			case WEBVIEW_SUBFRAGMENT:
				if (webviewSubFragment != null)
					if (webviewSubFragment.isAdded()){
						ft.setCustomAnimations(R.anim.fade_in, R.anim.nothing);
						// An already added webview is detached and reattached, which rebuilds its
						// view instead of adding a second copy.
						ft.detach(webviewSubFragment).attach(webviewSubFragment).commitAllowingStateLoss();
						break;
					}
				webviewSubFragment = WebviewSubFragment.newInstance();
				ft.setCustomAnimations(R.anim.fade_in, R.anim.nothing);
				ft.add(R.id.sub_container, webviewSubFragment, fragmentTag).commitAllowingStateLoss();
				break;
			case DUMMY_SUBFRAGMENT:
				// Added only once, and later calls leave the existing instance in place.
				if (dummySubFragment != null)
					if (dummySubFragment.isAdded())
						break;
				dummySubFragment = DummySubFragment.newInstance();
				ft.add(R.id.sub_container, dummySubFragment, fragmentTag).commitAllowingStateLoss();
				break;
		}
	}
	
	/**
	 * Removes the subfragment with the given tag.
	 * @param fragmentTag tag of the subfragment to remove
	 */
	public void whichFragmentToRemove(String fragmentTag){
		FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
		switch (fragmentTag) {
			case MAP_SUBFRAGMENT:
				if (mapSubFragment != null){
					ft.setCustomAnimations(R.anim.nothing, R.anim.slide_out_right);
					ft.remove(mapSubFragment).commitAllowingStateLoss();
				}
				break;
			case SPECIFICATIONS_SUBFRAGMENT:
				if (specificationsSubFragment != null){
					ft.setCustomAnimations(R.anim.nothing, R.anim.slide_out_right);
					ft.remove(specificationsSubFragment).commitAllowingStateLoss();	
					// Pops the back stack entry pushed when this subfragment was shown, in
					// addition to removing it.
					mainActivity.getSupportFragmentManager().popBackStack();
				}
				break;
			case WEBVIEW_SUBFRAGMENT:
				if (webviewSubFragment != null)
					ft.remove(webviewSubFragment).commitAllowingStateLoss();
				break;
			case DUMMY_SUBFRAGMENT:
				if (dummySubFragment != null)
					ft.remove(dummySubFragment).commitAllowingStateLoss();
				break;
		}
	}
}
