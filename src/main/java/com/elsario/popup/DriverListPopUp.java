/*
 * Shows a bottom dialog listing drivers parsed from the bundle's driver-list JSON and reports one
 * driver's name, taxi and image to the registered listener. The reported driver is either the row
 * the user taps or, once the search time runs out, the first row. The constructor computes the
 * height cap, inflates the view with a layout listener that enforces it, fills the list and starts
 * the countdown, and only then shows the dialog. Both the tap and the timer finish go through
 * dismissPopUp, which cancels the timer. setListener must be called before either can happen,
 * because the listener is invoked without a null check.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.ValueBundle;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/*
this class handles the popup which shows the list of available drivers and the user can
choose one of them by clicking on them
 */

public class DriverListPopUp {

    /**
     * Static, so every instance shares it and each constructor recomputes it. The static nested
     * layout listener reads it because it has no outer instance.
     */
    private static int MAX_HEIGHT;
    private Dialog dialog;
    /**
     * Holds one map per driver, keyed taxi, name, pinakida, img and time. The adapter, the row
     * click and the timer all index into this same list.
     */
    private ArrayList<HashMap<String, String>> driverList = null;
    /**
     * Assigned only in startCountDown, so dismissPopUp relies on the constructor having run that
     * step.
     */
    private CountDownTimer cdt = null;
    private MainActivity mainActivity;
    private PopUpCallbackListener popUpCallbackListener;
    private ValueBundle valueBundle;
    private View dialogView;

    public DriverListPopUp(MainActivity c, ValueBundle vb) {
        mainActivity = c;
        valueBundle = vb;

        setMaximumHeight();

        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.popup_driver_list, null);
        // Attached before the view becomes the dialog's content, so the cap already applies on the
        // first layout pass.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new OnViewGlobalLayoutListener(dialogView));
        dialog.setContentView(dialogView);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Not cancelable, so the dialog closes only through dismissPopUp, reached by a row tap,
        // the timer finishing or an outside call.
        dialog.setCancelable(false);

        manageDriverListPopUp();
        startCountDown();

        dialog.show();
    }


    public void setListener(PopUpCallbackListener listener) {
        popUpCallbackListener = listener;
    }

    /**
     * A parse failure stops at the failing item. Drivers read before it stay in the list and the
     * rest are dropped, and the list view and click handling are still set up. For example, if the
     * third object lacks "img", the popup lists two drivers.
     */
    private void manageDriverListPopUp() {
        driverList = new ArrayList<>();

        try {
            // Expects a JSON array of objects; getString throws unless each object has all five
            // fields.
            JSONArray jsonResponse = new JSONArray(valueBundle.getDriverListData());

            for (int i = 0; i < jsonResponse.length(); i++) {

                HashMap<String, String> map = new HashMap<>();

                map.put("taxi", jsonResponse.getJSONObject(i).getString("taxi"));
                map.put("name", jsonResponse.getJSONObject(i).getString("name"));
                map.put("pinakida", jsonResponse.getJSONObject(i).getString("pinakida"));
                map.put("img", jsonResponse.getJSONObject(i).getString("img"));
                map.put("time", jsonResponse.getJSONObject(i).getString("time"));

                driverList.add(map);

            }
            Log.e("com.autotaxi", driverList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListView listview = (ListView) dialog.findViewById(R.id.lv_choose);

        // getView inflates a fresh row for each position and fills it from the map at that index.
        // The icon is loaded through Picasso from the "img" value, and the three labels get their
        // string-resource prefixes.
        ArrayAdapter<HashMap<String, String>> adapter = new ArrayAdapter<HashMap<String, String>>(mainActivity, R.layout.driver_list_item, driverList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View customView = inflater.inflate(R.layout.driver_list_item, parent, false);

                ImageView icon = (ImageView) customView.findViewById(R.id.item_icon);
                TextView info1 = (TextView) customView.findViewById(R.id.tv_info1);
                TextView info2 = (TextView) customView.findViewById(R.id.tv_info2);
                TextView info3 = (TextView) customView.findViewById(R.id.tv_info3);
                TextView counter = (TextView) customView.findViewById(R.id.item_counter);

                Picasso.with(mainActivity).load(driverList.get(position).get("img")).into(icon);
                info1.setText(mainActivity.getString(R.string.driver_name) + driverList.get(position).get("name"));
                info2.setText(mainActivity.getString(R.string.driver_code) + driverList.get(position).get("taxi"));
                info3.setText(mainActivity.getString(R.string.driver_plate) + driverList.get(position).get("pinakida"));
                // The wait time comes first, followed by the minutes label. For example, a time of
                // "4" shows 4 followed by R.string.driver_minutes.
                counter.setText(driverList.get(position).get("time") + mainActivity.getString(R.string.driver_minutes));

                return customView;
            }
        };

        // position is the tapped row, and it matches the driverList index because the adapter
        // is backed by that same list.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //send the data of the selected driver to the mainActivity
                popUpCallbackListener.onNewPopUpData(driverList.get(position).get("name"), driverList.get(position).get("taxi"), driverList.get(position).get("img"));
                // Cancels the countdown, so a tap is not followed by onFinish reporting the first
                // driver as well.
                dismissPopUp();
            }
        });

        listview.setAdapter(adapter);
    }

    private void startCountDown() {

        // A search time of 30 gives a 30000 ms countdown with 1000 ms ticks. The ticks do nothing
        // here; only onFinish acts.
        cdt = new CountDownTimer(valueBundle.getSearchTime() * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            // When time runs out the first driver is chosen. An empty list only closes the popup.
            public void onFinish() {

                //sends the data of the first driver if the time runs out
                if (!driverList.isEmpty())
                    popUpCallbackListener.onNewPopUpData(driverList.get(0).get("name"), driverList.get(0).get("taxi"), driverList.get(0).get("img"));
                dismissPopUp();
            }

        }.start();

    }

    /**
     * Cancels the timer before dismissing, so an outside call cannot be followed by onFinish
     * reporting a driver and dismissing again.
     */
    public void dismissPopUp() {
        cdt.cancel();
        dialog.dismiss();
    }

    private void setMaximumHeight() {

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Caps the popup at 90% of the display height. For example, a 2000 px high screen gives
        // 1800.
        MAX_HEIGHT = (int) (metrics.heightPixels * 0.9);

    }

    /**
     * Implemented by the caller to receive the chosen driver's name, taxi code and image value, in
     * that order.
     */
    public interface PopUpCallbackListener {
        public void onNewPopUpData(String driverName, String driverTaxi, String driverImgId);
    }

    /**
     * A custom {@link ViewTreeObserver.OnGlobalLayoutListener} that listens for changes to the
     * View tree contained in the View PopUp and limits the popup's height to
     * at most 90% of the screen height.
     */
    private static class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * The {@link View} inflated from R.layout.popup_driver_list.
         */
        private View view;

        public OnViewGlobalLayoutListener(View view) {
            this.view = view;
        }

        @Override
        public void onGlobalLayout() {

            // Runs on every layout pass of the view. Only a height above the cap is changed: with
            // a cap of 1800, content measuring 2100 is set to 1800, while 1500 is left alone.
            int height = view.getHeight();
            if (height > MAX_HEIGHT) {
                view.getLayoutParams().height = MAX_HEIGHT;
            }
        }
    }

}
