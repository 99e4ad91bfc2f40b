/*
 * Shows a bottom-anchored dialog that either saves the current origin address under a user label
 * or lets the user pick one of their saved addresses. Both paths talk to an address-book endpoint
 * through the shared VolleyRequests object. Choosing fills the list asynchronously:
 * manageChooseAddressPopUp sends the GET_ADDRESSES request, onVolleyResponse routes its reply to
 * handleAddressesJSON, and a row tap hands the address and coordinates to the
 * PopUpCallbackListener. Saving sends the SAVE_ADDRESS request and closes the dialog without
 * waiting for the reply. Each path swaps the dialog's content layout before looking up its views.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.ValueBundle;
import com.elsario.VolleyRequests;
import com.elsario.utils.KeyboardManagement;
import com.elsario.utils.OnOneOffClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressPopUp implements VolleyRequests.ErrorListener, VolleyRequests.ResponseListener
{
    // Request TAGS
    public static final String GET_ADDRESS_REQUEST = "GET_ADDRESSES";
    /**
     * Tag for the save request; onVolleyResponse has no branch for it, so a successful save reply
     * is not processed.
     */
    public static final String SAVE_ADDRESS_REQUEST = "SAVE_ADDRESS";


    /**
     * Receives the chosen address; stays null until setListener is called, so it must be set
     * before a row in the choose list is tapped.
     */
    private PopUpCallbackListener popUpCallbackListener;
    private Dialog dialog;
    private MainActivity mainActivity;
    private ValueBundle valueBundle;
    private VolleyRequests volleyRequests;


    public AddressPopUp(MainActivity mainActivity, ValueBundle valueBundle, VolleyRequests volleyRequests)
    {
        this.mainActivity = mainActivity;
        this.valueBundle = valueBundle;
        this.volleyRequests = volleyRequests;

        // Registered before any request is sent, so replies to requests made from the buttons
        // reach onVolleyResponse and onVolleyError; the second argument is this class's simple
        // name.
        volleyRequests.setResponseListener(this, getClass().getSimpleName());
        volleyRequests.setErrorListener(this, getClass().getSimpleName());

        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_address);

        // Slides in from the bottom and can be closed with back or an outside touch, which drops
        // any request still in flight from the user's view.
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Buttons are wired before show so the first layout is interactive as soon as it appears.
        manageAddressPopUp();

        dialog.show();
    }


    public void setListener(PopUpCallbackListener popUpCallbackListener)
    {
        this.popUpCallbackListener = popUpCallbackListener;
    }




    @Override
    public void onVolleyResponse(String requestTag, String response)
    {
        // Only the address list reply is handled; the reply body is logged with its tag and then
        // parsed into the list.
        if(requestTag.equals(GET_ADDRESS_REQUEST))
        {
            Log.e("com.autotaxi", requestTag + response);
            handleAddressesJSON(response);
        }
    }


    @Override
    public void onVolleyError(String requestTag, String error)
    {
        // Errors for either tag are only logged, so a failed fetch leaves the choose list empty
        // with just the cancel button working.
        Log.e("com.autotaxi", requestTag + error);
    }


    private void manageAddressPopUp()
    {
        dialog.findViewById(R.id.bt_add).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v) {
                initSaveAddressPopUp();
            }
        });

        dialog.findViewById(R.id.bt_change).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v) {
                initChooseAddressPopUp();
            }
        });
    }




    /** Save Address PopUp */

    private void initSaveAddressPopUp()
    {
        // Always retrieve the View from the Dialog
        dialog.setContentView(R.layout.popup_save_address);

        // Must follow setContentView, because findViewById only finds views of the current layout;
        // bt_add and bt_change no longer exist after the swap.
        manageSaveAddressPopUp();
    }


    private void manageSaveAddressPopUp()
    {
        TextView tvAddress = (TextView)dialog.findViewById(R.id.tv_address);
        // Shows the same origin address that the save button sends as addr, so the user sees
        // exactly what will be stored.
        tvAddress.setText(valueBundle.getOriginAddress());

        final EditText etLabel = (EditText)dialog.findViewById(R.id.et_label);

        // Toggles the soft keyboard so the label field can be typed into right away.
        KeyboardManagement.toggle(mainActivity);

        dialog.findViewById(R.id.bt_save).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                // Query carries action=savenew, the stored number and userpin as number and pin,
                // the typed label, the origin address, and point as latitude and longitude joined
                // by a comma, e.g. 38.7 and -9.1 give "38.7,-9.1"; appendQueryParameter
                // percent-encodes each value.
                String url = Uri.parse("https://booking.example/develop/scripts/elsario2/client/profile/addressbook.php?")
                        .buildUpon()
                        .appendQueryParameter("action", "savenew")
                        .appendQueryParameter("number", mainActivity.dataStorage.getData("number"))
                        .appendQueryParameter("pin", mainActivity.dataStorage.getData("userpin"))
                        .appendQueryParameter("label", etLabel.getText().toString())
                        .appendQueryParameter("addr", valueBundle.getOriginAddress())
                        .appendQueryParameter("point", valueBundle.getOriginLatitude() + "," + valueBundle.getOriginLongitude())
                        .build().toString();

                volleyRequests.makeRequest(SAVE_ADDRESS_REQUEST, url, 10000);

                // The dialog closes as soon as the request is queued; the save outcome is never
                // shown to the user.
                dismissPopUp();
            }
        });

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v) {
                dismissPopUp();
            }
        });
    }




    /** Choose from Address PopUp */

    private void initChooseAddressPopUp()
    {
        // Always retrieve the View from the Dialog
        dialog.setContentView(R.layout.popup_choose_address);

        // Runs after the layout swap for the same reason as in initSaveAddressPopUp, since
        // lv_choose and bt_cancel live in the choose layout.
        manageChooseAddressPopUp();
    }


    private void manageChooseAddressPopUp()
    {
        String url = Uri.parse("https://booking.example/develop/scripts/elsario2/client/profile/addressbook.php?")
                .buildUpon()
                .appendQueryParameter("action", "getall")
                .appendQueryParameter("number", mainActivity.dataStorage.getData("number"))
                .appendQueryParameter("pin", mainActivity.dataStorage.getData("userpin"))
                .build().toString();

        // Asynchronous: the list stays empty until onVolleyResponse delivers the reply to
        // handleAddressesJSON.
        volleyRequests.makeRequest(GET_ADDRESS_REQUEST, url, 10000);


        // Wired immediately so the user can leave while the address list is still loading.
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v) {
                dismissPopUp();
            }
        });
    }


    /**
     * Expects a JSON array of objects with label, addr1 and point1, and builds one string map per
     * object with keys label, address, latitude and longitude.
     */
    private void handleAddressesJSON(String response)
    {
        final ArrayList<HashMap<String, String>> elementList = new ArrayList<>();

        try
        {
            JSONArray jsonArray = new JSONArray(response);

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Bundle to wrap key/values.
                HashMap<String, String> hashMap = new HashMap<>();
                // getString throws JSONException on a missing key, which ends parsing at that
                // object; the objects before it stay in the list.
                hashMap.put("label", jsonObject.getString("label"));
                hashMap.put("address", jsonObject.getString("addr1"));
                
                // point1 is split on the comma, e.g. "38.7,-9.1" gives latitude "38.7" and
                // longitude "-9.1", both kept as strings until a row is tapped.
                String[] coordinates = jsonObject.getString("point1").split(",");
                
                hashMap.put("latitude", coordinates[0]);
                hashMap.put("longitude", coordinates[1]);

                elementList.add(hashMap);
            }
        }
        catch(JSONException e) { e.printStackTrace(); }



        // Valid only because the choose layout is the current content; this runs later, when the
        // reply arrives.
        final ListView listView = (ListView)dialog.findViewById(R.id.lv_choose);

        // simple_list_item_2 has text1 and text2; the base getView puts each map's toString into
        // text1, which is then overwritten below.
        ListAdapter listAdapter = new ArrayAdapter<HashMap<String, String>>(mainActivity, android.R.layout.simple_list_item_2, android.R.id.text1, elementList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Get the Item from ListView
                View view = super.getView(position, convertView, parent);

                TextView tvLabel = (TextView)view.findViewById(android.R.id.text1);
                TextView tvAddress = (TextView)view.findViewById(android.R.id.text2);

                // Both lines get the same color resource, and the label and address are read from
                // the map at the row's position.
                tvLabel.setTextColor(ContextCompat.getColor(mainActivity, R.color.taxifast_white));
                tvAddress.setTextColor(ContextCompat.getColor(mainActivity, R.color.taxifast_white));

                tvLabel.setText(elementList.get(position).get("label"));
                tvAddress.setText(elementList.get(position).get("address"));

                return view;
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                String address = elementList.get(position).get("address");

                // The coordinate strings are parsed only here, so a non-numeric value throws
                // NumberFormatException at tap time.
                Double latitude = Double.valueOf(elementList.get(position).get("latitude"));
                Double longitude = Double.valueOf(elementList.get(position).get("longitude"));

                // The listener receives the address and coordinates before the dialog is
                // dismissed.
                popUpCallbackListener.onNewPopUpData(address, latitude, longitude);

                dismissPopUp();
            }
        });

        // The adapter is set after the click listener; the row order matches the order of the JSON
        // array.
        listView.setAdapter(listAdapter);
    }





    /** Helper Methods */

    public void dismissPopUp()
    {
        // Closes the dialog whichever layout it currently shows.
        dialog.dismiss();
    }





    /** Interface */

    public interface PopUpCallbackListener
    {
        /**
         * Sends back the address and coordinates (latitude, longitude)
         * of the item chosen from the popup list.
         *
         * @param address
         * @param latitude
         * @param longitude
         */
        void onNewPopUpData(String address, Double latitude, Double longitude);
    }
}
