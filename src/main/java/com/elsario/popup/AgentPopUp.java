/*
 * Shows a bottom dialog listing agents from a JSON array, with the device's street address and an
 * address search box. The constructor builds agentList, reverse-geocodes the location, computes
 * MAX_HEIGHT, and then inflates a layout whose global-layout listener caps its height at that
 * value. Tapping an agent passes the array and the agent's original index to mainFragment. Typing
 * searches the geocoder after a 700 ms pause on a timer thread, and the results replace the agents
 * in the same ListView on the main thread. Tapping a result stores it as mostRecentLocation and
 * sends its coordinates to mainFragment. Back does not close the dialog; the shown code dismisses
 * it only on a row tap.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.utils.KeyboardManagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentPopUp
{
    /**
     * One string map per kept JSON entry, holding name, agent, phone and the entry's index in the
     * full array.
     */
    private List<HashMap<String, String>> agentList;

    private View dialogView;
    /**
     * Static so the static nested layout listener can read it; it is shared by all instances and
     * set by each constructor before the layout listener is attached.
     */
    private static int MAX_HEIGHT;
    /**
     * Public, so other code can reach the dialog directly.
     */
    public Dialog dialog;
    private MainActivity mainActivity;

    // Calling agent parameters.
    private JSONArray jsonArray;
    /**
     * Holds the map most recently built in createListFrom; each one is also added to agentList.
     */
    private HashMap<String, String> agent;
    /**
     * Starts empty, so when geocoding finds nothing the append to tvLocation adds no text.
     */
    private String address = "";


    public AgentPopUp(MainActivity mainActivity, JSONArray jsonArray, Location location)
    {
        this.mainActivity = mainActivity;

        this.jsonArray = jsonArray;

        // Must exist before createListFrom, which adds to it.
        agentList = new ArrayList<>();

        // Create HashMap pairs for ListView implementation.
        createListFrom(jsonArray);

        // Get Address from Location.
        getAddressFrom(location);

        // Method recognizes device's height and sets this as the MAXIMUM popup height.
        setMaximumHeight();

        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);

        dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.popup_choose_agent, null);
        // Fires on every layout pass of the inflated view, so the cap also holds after the content
        // changes to search results.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new AgentPopUp.OnViewGlobalLayoutListener(dialogView));

        dialog.setContentView(dialogView);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Not cancelable, so only the row taps below close the dialog.
        dialog.setCancelable(false);

        // Needs the content view set first, because every view it configures is looked up through
        // dialog.findViewById.
        manageChooseAddressPopUp();

        dialog.show();
    }


    private void manageChooseAddressPopUp()
    {
        customizeAgentList(agentList);

        // PopUp's Title IMAGE.
        ImageView titleImage = (ImageView) dialog.findViewById(R.id.titleImage);

        // The first agent decides the title image: an empty "agent" value gives the call icon, and
        // anything else, or an empty list, gives the app icon.
        if(!agentList.isEmpty() && agentList.get(0).get("agent").equals(""))
        {
            titleImage.setImageResource(R.drawable.call);
        }
        else
        {
            titleImage.setImageResource(R.drawable.app);
        }


        // Set Current Location Address.
        ((TextView)dialog.findViewById(R.id.tvLocation)).append(address);


        final EditText etSearch = (EditText) dialog.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher()
        {
            // Quiet period after the last edit before a search runs.
            private final long DELAY = 700; // Milliseconds.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // A cancelled Timer cannot schedule again, so a new one is made each time; typing
                // four letters quickly cancels three pending searches and only the last runs, 700
                // ms after the final key.
                timer.cancel();
                timer = new Timer();

                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the timer's background thread and reads the field's current text
                        // rather than the edit that scheduled it.
                        searchAddress(etSearch.getText().toString());
                    }

                }, DELAY);
            }
        });
    }


    private void createListFrom(JSONArray jsonArray)
    {
        try
        {
            // Index i counts every entry, including skipped ones, so stored indices match
            // positions in the original array.
            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Skip "cluster1" and "master" results.
                if(jsonObject.toString().contains("cluster1") || jsonObject.toString().contains("master"))
                {
                    continue;
                }

                // Bundle to wrap key/values.
                agent = new HashMap<>();
                // optString returns an empty string for a missing key, so an entry without agent
                // leads to the call icon when it is first.
                agent.put("name", jsonObject.optString("name"));
                agent.put("agent", jsonObject.optString("agent"));
                agent.put("phone", jsonObject.optString("phone1"));
                // The centre's index in the whole array, which callbackFromAgentListDialog reads.
                agent.put("index", String.valueOf(i));

                agentList.add(agent);
            }
        }
        catch(JSONException e) { e.printStackTrace(); }
    }


    /**
     * Reverse-geocodes to at most one result with the default locale; Geocoder blocks, and here it
     * runs on the constructor's thread.
     */
    private void getAddressFrom(Location location)
    {
        // Get Address from coordinates.
        Geocoder mGeocoder = new Geocoder(mainActivity, Locale.getDefault());

        List<Address> addressList = null;

        // Make request for address.
        try {
            addressList = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            // On an I/O failure addressList stays null and address keeps its empty value.
            e.printStackTrace();
        }

        // If address does exist, saves it to the field.
        if(address != null && (addressList != null && !addressList.isEmpty()))
        {
            Address returnedAddress = addressList.get(0);

            // Only the first address line is kept for display.
            address = returnedAddress.getAddressLine(0);

            Log.e("com.autotaxi", address);
        }
    }


    /**
     * Sets the agent title and fills lv_choose with agent names; the search path later replaces
     * both the adapter and the click listener.
     */
    private void customizeAgentList(final List<HashMap<String, String>> agentList)
    {
        setTitleMessage(R.string.agent_message);

        ListView listView = (ListView)dialog.findViewById(R.id.lv_choose);

        ListAdapter listAdapter = new ArrayAdapter<HashMap<String, String>>(mainActivity, android.R.layout.simple_list_item_1, agentList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Get the Item from ListView
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView)view.findViewById(android.R.id.text1);

                // The Context form of setTextAppearance is used below API 23, where the
                // single-argument form was added.
                if(Build.VERSION.SDK_INT < 23)
                {
                    textView.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
                }
                else
                {
                    textView.setTextAppearance(android.R.style.TextAppearance_Medium);
                }

                // Text Color
                textView.setTextColor(ContextCompat.getColor(mainActivity, R.color.taxifast_yellow));

                // Text Alignment (Centered)
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // Text padding
                textView.setPadding(5, 5, 5,5);

                // Text Style (Bold)
                textView.setTypeface(null, Typeface.BOLD);

                // Change Text
                textView.setText(agentList.get(position).get("name"));

                return view;
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                dialog.dismiss();

                // The stored index string is parsed back so mainFragment receives the entry's
                // position in the unfiltered array.
                mainActivity.mainFragment.callbackFromAgentListDialog(jsonArray, Integer.parseInt(agentList.get(position).get("index")));
            }
        });

        listView.setAdapter(listAdapter);
    }


    /**
     * Called from the timer thread; empty text does nothing, so the previous list stays, and any
     * exception is printed and dropped.
     */
    private void searchAddress(String searchText)
    {
        Geocoder geocoder = new Geocoder(mainActivity);

        if(searchText != null && !searchText.isEmpty())
        {
            try
            {
                final List<Address> addressList;

                // Blocking lookup returning up to 5 matches.
                addressList = geocoder.getFromLocationName(searchText, 5); // Max number = 5.

                Log.e("com.autotaxi", "LIST: " + addressList.toString()); // List of 5 or less Addresses.


                if (addressList != null && addressList.size() > 0)
                {
                    // Results are posted to the main looper because the ListView may only be
                    // changed on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            customizeSearchList(addressList);
                        }
                    });
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }


    /**
     * Swaps the title to the search message and points the same lv_choose at the address results
     * with a new click listener.
     */
    private void customizeSearchList(final List<Address> searchedList)
    {
        setTitleMessage(R.string.search_message);

        final ListView listView = (ListView)dialog.findViewById(R.id.lv_choose);

        ListAdapter listAdapter = new ArrayAdapter<Address>(mainActivity, android.R.layout.simple_list_item_1, searchedList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Get the Item from ListView
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView)view.findViewById(android.R.id.text1);

                if(Build.VERSION.SDK_INT < 23)
                {
                    textView.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
                }
                else
                {
                    textView.setTextAppearance(android.R.style.TextAppearance_Medium);
                }

                // Text Color
                textView.setTextColor(ContextCompat.getColor(mainActivity, R.color.taxifast_white));

                // Text Alignment (Centered)
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // Text padding
                textView.setPadding(5, 5, 5,5);

                // Text Style (Bold)
                textView.setTypeface(null, Typeface.BOLD);

                // Change Text
                textView.setText(getProperAddressForm(searchedList.get(position)));

                return view;
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                // Hides the keyboard before dismissing, while the search field is still attached.
                EditText searchText = (EditText)dialog.findViewById(R.id.et_search);

                KeyboardManagement.hide(mainActivity, searchText);


                dialog.dismiss();

                // A Location with an empty provider name serves only to carry the chosen
                // coordinates.
                Location location = new Location("");
                location.setLatitude(searchedList.get(position).getLatitude());
                location.setLongitude(searchedList.get(position).getLongitude());

                // Stored on the activity before mainFragment is called, so it already sees the new
                // location.
                mainActivity.mostRecentLocation = location;

                mainActivity.mainFragment.callbackFromAgentListDialog(location.getLatitude(), location.getLongitude());
            }
        });

        listView.setAdapter(listAdapter);
    }


    /**
     * Joins street, number and city, e.g. "Main St", "12", "Springfield" give "Main St 12,
     * Springfield"; a number equal to the city is skipped, so a city-only result gives just
     * "Springfield", and a route alone keeps its trailing space.
     */
    private String getProperAddressForm(Address address)
    {
        StringBuilder sb = new StringBuilder();

        String route = address.getThoroughfare();
        String streetNumber = address.getFeatureName();
        String city = address.getLocality();


        if(route != null)
        {
            sb.append(route + " ");

        }

        if(streetNumber != null && !streetNumber.equals(city))
        {
            sb.append(streetNumber + ", ");
        }


        if(city != null)
        {
            sb.append(city);
        }

        return sb.toString();
    }




    /**
     * Caps the popup at 90% of screen height, truncated, e.g. 1920 px gives 1728.
     */
    private void setMaximumHeight()
    {
        // Set Maximum Height for the popup taking into account the screen's size.

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        MAX_HEIGHT = (int) (displayMetrics.heightPixels * 0.90);
    }


    private void setTitleMessage(int message)
    {
        TextView tvTitle = ((TextView)dialog.findViewById(R.id.tv_alert));
        // Takes a string resource id and sets the resolved text on tv_alert.
        tvTitle.setText(mainActivity.getResources().getString(message));
    }




    /**
     * Static, so it holds only the view it watches and reads the shared MAX_HEIGHT.
     */
    private static class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private View view;

        public OnViewGlobalLayoutListener(View view)
        {
            this.view = view;
        }

        @Override
        public void onGlobalLayout()
        {
            // Only shrinks the layout height; a view at or below the cap keeps its own height.
            if(view.getHeight() > MAX_HEIGHT)
            {
                view.getLayoutParams().height = MAX_HEIGHT;
            }
        }
    }
}
