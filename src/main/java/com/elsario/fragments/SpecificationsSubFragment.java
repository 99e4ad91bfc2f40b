/*
 * Shows the ride summary before a taxi is requested: the origin and optional destination from the
 * activity's ValueBundle, route distance and duration from the Google Directions service, and
 * controls for an appointment time, preferences and free remarks. onCreateView wires everything in
 * one pass. Replies come back through onVolleyResponse, which dispatches on the request name.
 * Three fields collect the request state as the user acts: the date picker sets appointmentDate,
 * the preferences popup sets clipec through onNewPopUpData, and the user-to-origin reply may set
 * remarks. After the confirmation popup is accepted, makeCallOrAppointment reads all three into
 * one call-taxi request and the parent fragment removes this one.
 */
package com.elsario.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.ValueBundle;
import com.elsario.VolleyRequests;
import com.elsario.popup.ConfirmCallPopUp;
import com.elsario.popup.PreferencesPopUp;
import com.elsario.utils.KeyboardManagement;
import com.elsario.utils.OnOneOffClickListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecificationsSubFragment extends Fragment implements VolleyRequests.ResponseListener, VolleyRequests.ErrorListener, PreferencesPopUp.PopUpCallbackListener
{
    /**
     * Request names passed to makeRequest and compared in onVolleyResponse to tell the replies
     * apart; only the first two have a branch there, so a reply tagged CALL_TAXI_REQUEST is not
     * handled in this class.
     */
    public static final String GET_DISTANCE_DURATION = "GET_DISTANCE_DURATION";
    public static final String GET_ORIGIN_USER_DISTANCE = "GET_ORIGIN_USER_DISTANCE";
    public static final String CALL_TAXI_REQUEST = "CALL_TAXI_REQUEST";

    /**
     * clipec holds the preferences string from the popup and is sent as is; remarks holds text
     * generated from the user-to-origin distance, which getRemarks places after the user's own
     * remarks.
     */
    private String clipec = "", remarks = "";
    /**
     * Empty means an immediate call; otherwise it holds the chosen time in yyyy/MM/dd HH:mm:ss
     * form, sent as radDate.
     */
    private String appointmentDate = "";

    private MainActivity mainActivity;
    private View rootView;
    private MainFragment mainFragment;
    private ValueBundle valueBundle;

    /**
     * Keeps the parent fragment so that the confirm handler can ask it to remove this sub
     * fragment.
     */
    public static SpecificationsSubFragment newInstance(MainFragment mainFragment)
    {
        SpecificationsSubFragment fragment = new SpecificationsSubFragment();
        fragment.mainFragment = mainFragment;
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The activity supplies volleyRequests, valueBundle and dataStorage, which the rest of the
        // class uses.
        if (context instanceof MainActivity)
        {
            mainActivity = (MainActivity) context;
        } else mainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.sub_fragment_specifications, container, false);
        // Registered before the two requests below are made, tagged with this class's simple name.
        mainActivity.volleyRequests.setResponseListener(this, this.getClass().getSimpleName());
        mainActivity.volleyRequests.setErrorListener(this, this.getClass().getSimpleName());

        // Must be assigned before the set and get calls below, which all read addresses or
        // coordinates from it.
        valueBundle = mainActivity.valueBundle;

        setOriginText();
        setDestinationText();

        // Each call builds a directions URL only when its addresses are available, so with an
        // empty destination only the user-to-origin request can be sent.
        getUserToOriginDistance();
        getDistanceAndDuration();

        setNowButtonListener();
        setLayoutClickListeners();
        setRemarksTouchListener();
        setPreferencesButtonListener();
        setCallTaxiButtonListener();

        return rootView;
    }

    /**
     * Shows a time and date picker for an Appointment (a selected date that is not more than 5 min after NOW counts as NOW).
     */
    private void setNowButtonListener()
    {
        final Button nowButton = (Button) rootView.findViewById(R.id.bt_now);
        nowButton.setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                // The picker starts at the current time in 24-hour mode, and the choice arrives in
                // the listener field below.
                new SlideDateTimePicker.Builder(getChildFragmentManager())
                        .setListener(listener)
                        .setIs24HourTime(true)
                        .setInitialDate(new Date())
                        .build()
                        .show();
            }
        });
    }

    /**
     * Turn the date or time picker result to accepted format.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener()
    {
        @Override
        public void onDateTimeSet(Date date)
        {
            Button callButton = (Button) rootView.findViewById(R.id.bt_call);
            Button nowButton = (Button) rootView.findViewById(R.id.bt_now);
            // Five minutes is 300000 ms. A time picked four minutes ahead falls to the else branch
            // and is treated as now, while one picked ten minutes ahead becomes an appointment.
            if(date.getTime() > (System.currentTimeMillis() + 5*60*1000))
            {
                // This server format does not depend on the phone language, unlike the button
                // label from getLocalizedDate.
                SimpleDateFormat defaultDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                appointmentDate = defaultDate.format(date);
                nowButton.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.rounded_yellow));
                nowButton.setText(getLocalizedDate(date));
                callButton.setText(R.string.set_appointment);
            } else
            {
                // Clearing the date makes makeCallOrAppointment send an empty radDate, so the
                // request becomes an immediate call.
                appointmentDate = "";
                nowButton.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.rounded_white));
                nowButton.setText(R.string.now);
                callButton.setText(R.string.call_taxi);
            }
        }

        @Override
        public void onDateTimeCancel()
        {
            // Cancelling also resets any appointment chosen earlier, not just the current pick.
            appointmentDate = "";
            Button nowButton = (Button) rootView.findViewById(R.id.bt_now);
            nowButton.setText(R.string.now);
            nowButton.setBackgroundResource(R.drawable.rounded_white);
            Button callButton = (Button) rootView.findViewById(R.id.bt_call);
            callButton.setText(R.string.call_taxi);
        }
    };

    /**
     * Set click listeners to sub fragment layout elements.
     */
    private void setLayoutClickListeners()
    {
        LinearLayout originLayout = (LinearLayout) rootView.findViewById(R.id.ll_origin);
        LinearLayout destinationLayout = (LinearLayout) rootView.findViewById(R.id.ll_destination);

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Either row returns to the previous back-stack entry, where the origin or
                // destination can be chosen again.
                getFragmentManager().popBackStack();
            }
        };

        originLayout.setOnClickListener(onClickListener);
        destinationLayout.setOnClickListener(onClickListener);
    }

    /**
     * Set click listener for preferences button.
     */
    private void setPreferencesButtonListener()
    {
        Button preferencesButton = (Button) rootView.findViewById(R.id.bt_preferences);
        preferencesButton.setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                // The popup gets the current clipec so it can start from the last choice, and it
                // reports the new value to onNewPopUpData here.
                new PreferencesPopUp(mainActivity, mainActivity.volleyRequests, clipec)
                    .setListener(SpecificationsSubFragment.this);
            }
        });
    }

    /**
     * Set click listener for the call taxi button.
     */
    private void setCallTaxiButtonListener()
    {
        final Button callTaxiButton = (Button) rootView.findViewById(R.id.bt_call);
        callTaxiButton.setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                // Tapping only opens the confirmation; the request itself is sent from the popup's
                // confirm handler.
                showConfirmationPopUp();
            }
        });
    }

    /**
     * ValueBundle holds the value of the origin address string. Set the layout text as result.
     */
    private void setOriginText()
    {
        TextView originText = (TextView)rootView.findViewById(R.id.tv_origin);
        originText.setText(valueBundle.getOriginAddress());
    }

    /**
     * ValueBundle holds the value of the destination address string. Set the layout text as result.
     * Note that the user may have not selected a destination point thus the parent layout
     * visibility should be set to GONE.
     */
    private void setDestinationText()
    {
        LinearLayout destinationLayout = (LinearLayout)rootView.findViewById(R.id.ll_destination);
        TextView distanceText = (TextView) rootView.findViewById(R.id.tv_distance);
        // An empty destination string means no destination was picked. getDistanceAndDuration uses
        // the same test, so the hidden distance text is never filled in that case.
        if(!valueBundle.getDestinationAddress().equals(""))
        {
            TextView destinationText = (TextView)rootView.findViewById(R.id.tv_destination);
            destinationText.setText(valueBundle.getDestinationAddress());

            destinationLayout.setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.VISIBLE);
        } else
        {
            destinationLayout.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }
    }

    /**
     * Call the volleyRequests class to request to google api only if the destination address
     * string is not empty.
     */
    private void getDistanceAndDuration()
    {
        if(!valueBundle.getDestinationAddress().equals(""))
        {
            // Uri.Builder percent-encodes the address strings, so spaces and commas in them do not
            // break the query.
            Uri requestUri = Uri.parse("http://maps.google.com/maps/api/directions/json?").buildUpon()
                    .appendQueryParameter("origin", valueBundle.getOriginAddress())
                    .appendQueryParameter("destination", valueBundle.getDestinationAddress())
                    .appendQueryParameter("language", Locale.getDefault().getLanguage())
                    .appendQueryParameter("sensor", "false")
                    .build();

            String requestUrl = requestUri.toString();
            Log.e("com.autotaxi", "distance/duration request: " + requestUrl);

            // The reply is routed back to onVolleyResponse under the GET_DISTANCE_DURATION name.
            mainActivity.volleyRequests.makeRequest(GET_DISTANCE_DURATION, requestUrl, 10000);
        }
    }

    /**
     * Handle the volley response. Get the distance and time value.
     * @param response the json string from google api.
     *                 Example:
     *                 {
     *                      "routes":[
     *                          {
     *                              "legs":[
     *                                  {
     *                                      "distance":{
     *                                          "text":"6.0 km",
     *                                          "value":6038
     *                                      }, "duration":{
     *                                          "text":"9 mins",
     *                                          "value":507
     *                                          }
     *                                  }
     *                              ]
     *                          }
     *                      ]
     *                  }
     */
    private void handleDistanceDurationJSON(String response)
    {
        try
        {
            JSONObject responseObj = new JSONObject(response);
            JSONArray routesArray = responseObj.getJSONArray("routes");
            // Only the first route and its first leg are read. With no routes, getJSONObject(0)
            // throws JSONException, which is caught and leaves the distance text unchanged. For
            // the example above, this passes "6.0 km" and "9 mins" to setRouteText.
            JSONArray legsArray = routesArray.getJSONObject(0).getJSONArray("legs");
            String distance = legsArray.getJSONObject(0).getJSONObject("distance").getString("text");
            String duration = legsArray.getJSONObject(0).getJSONObject("duration").getString("text");
            setRouteText(distance, duration);

        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Ask google for user to origin point directions.
     */
    private void getUserToOriginDistance()
    {
        // Reverse geocodes the user's coordinates to at most one address, whose first line becomes
        // the other end of a route from the origin.
        Geocoder geocoder = new Geocoder(mainActivity, Locale.getDefault());
        List<Address> listAddresses = null;
        try
        {
            listAddresses = geocoder.getFromLocation(valueBundle.getUserLatitude(), valueBundle.getUserLongitude(), 1);
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // A failed lookup, caught above, leaves the list null; both that and an empty result stop
        // here with no request and no remark.
        if(listAddresses == null || listAddresses.isEmpty())
            return;

        String myAddress = listAddresses.get(0).getAddressLine(0);

        // Requests the route from the origin address to the user's own address, and only when both
        // strings are non-empty.
        if(!valueBundle.getOriginAddress().equals("") && !myAddress.equals(""))
        {
            Uri requestUri = Uri.parse("http://maps.google.com/maps/api/directions/json?").buildUpon()
                    .appendQueryParameter("origin", valueBundle.getOriginAddress())
                    .appendQueryParameter("destination", myAddress)
                    .appendQueryParameter("language", Locale.getDefault().getLanguage())
                    .appendQueryParameter("sensor", "false")
                    .build();
            String requestUrl = requestUri.toString();
            Log.e("com.autotaxi", "GET_ORIGIN_USER_DISTANCE: " + requestUrl);
            mainActivity.volleyRequests.makeRequest(GET_ORIGIN_USER_DISTANCE, requestUrl, 10000);
        }
    }

    /**
     * Handle the volley response for the user to origin distance.
     * @param response the json string from google api.
     */
    private void handleUserToOriginJSON(String response)
    {
        try
        {
            JSONObject responseObj = new JSONObject(response);
            JSONArray routesArray = responseObj.getJSONArray("routes");
            JSONArray legsArray = routesArray.getJSONObject(0).getJSONArray("legs");
            String distance = legsArray.getJSONObject(0).getJSONObject("distance").getString("text");
            // The distance becomes a remark only in two cases. Text containing either unit string
            // on the next line qualifies, so "6.0 km" gives "(6.0 km)". Otherwise the number must
            // exceed 100, so "850 m" gives "(850 m)" while "90 m" leaves remarks untouched.
            if(!distance.isEmpty())
            {
                // Scanner reads the leading number of the text, 6.0 from "6.0 km".
                double distanceValue = new Scanner(distance).nextDouble();
                if(distance.contains("km") || distance.contains("χλμ"))
                {
                    remarks = "(" + distance + ")";
                } else if(distanceValue > 100)
                {
                    remarks = "(" + distance + ")";
                }
            }
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Set the display text for the route information.
     * @param distance Google api parsed distance string.
     * @param duration Google api parsed time string.
     */
    private void setRouteText(String distance, String duration)
    {
        // getString needs an attached fragment, and a reply can arrive after the user has left
        // this screen.
        if(isAdded()) //Make sure that the fragment is attached
        {
            // With "6.0 km" and "9 mins", the text is the two string resources with those values
            // placed after each, ending in a full stop.
            String routeText = getString(R.string.route_distance) + distance + getString(R.string.route_duration) + duration + ".";
            TextView tvDistance = (TextView) rootView.findViewById(R.id.tv_distance);
            tvDistance.setText(routeText);
        }
    }

    /**
     * Check for new remarks that the user has provided.
     * @return remarks text plus app generated remarks.
     */
    private String getRemarks()
    {
        EditText etRemarks = (EditText) rootView.findViewById(R.id.et_remarks);
        // The user's text comes first and the generated distance remark after it, so "Two bags"
        // and "(6.0 km)" give "Two bags(6.0 km)"; the result is stored back into remarks.
        remarks = etRemarks.getText().toString() + remarks;
        Log.e("com.autotaxi", "REMARKS: " + remarks);
        return remarks;
    }

    /**
     * Hide the keyboard when the remarks field loses focus.
     */
    private void setRemarksTouchListener()
    {
        final EditText etRemarks = (EditText) rootView.findViewById(R.id.et_remarks);
        etRemarks.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Losing focus, for instance by tapping elsewhere, hides the soft keyboard for
                // this field.
                if(!hasFocus)
                    KeyboardManagement.hide(mainActivity, etRemarks);
            }
        });
    }

    /**
     * Shows a confirmation popup window with the appointment date or type.
     */
    private void showConfirmationPopUp()
    {
        Button appointmentButton = (Button) rootView.findViewById(R.id.bt_now);

        // The popup shows the label of the now button, which is either the now text or the
        // localized appointment date set by the picker.
        final ConfirmCallPopUp confirmCallPopUp = new ConfirmCallPopUp(mainActivity, appointmentButton.getText().toString());
        confirmCallPopUp.setOnConfirmClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                // The request is built before the parent removes this fragment, because it reads
                // this fragment's views and fields.
                makeCallOrAppointment();
                mainFragment.whichFragmentToRemove(MainFragment.SPECIFICATIONS_SUBFRAGMENT);
                confirmCallPopUp.dismissPopUp();
            }
        });
    }

    /**
     * Ask server to call a taxi or set an appointment.
     */
    private void makeCallOrAppointment()
    {
        String originPoint = "";
        // A point is sent as "latitude,longitude", so "37.98" and "23.72" become "37.98,23.72"; if
        // either part is empty, the parameter is sent empty.
        if(!valueBundle.getOriginLatitude().equals("") && !valueBundle.getOriginLongitude().equals(""))
        {
            originPoint = valueBundle.getOriginLatitude() + "," + valueBundle.getOriginLongitude();
        }
        String destinationPoint = "";
        if(!valueBundle.getDestinationLatitude().equals("") && !valueBundle.getDestinationLongitude().equals(""))
        {
            destinationPoint = valueBundle.getDestinationLatitude() + "," + valueBundle.getDestinationLongitude();
        }
        // The stored number and pin, the agent chosen in the activity and the three collected
        // fields all go into query parameters. getRemarks is called here, so the typed remarks are
        // read at confirm time.
        Uri requestUri = Uri.parse("https://customers.taxi-service.example/develop/scripts/elsario2/client/map/calltaxi.php?").buildUpon()
                .appendQueryParameter("action", "calltaxi")
                .appendQueryParameter("from", "taxifast")
                .appendQueryParameter("number", mainActivity.dataStorage.getData("number"))
                .appendQueryParameter("pin", mainActivity.dataStorage.getData("userpin"))
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .appendQueryParameter("agent", mainActivity.getUserSelectedAgent())
                .appendQueryParameter("addr1", valueBundle.getOriginAddress())
                .appendQueryParameter("point1", originPoint)
                .appendQueryParameter("addr2", valueBundle.getDestinationAddress())
                .appendQueryParameter("point2", destinationPoint)
                .appendQueryParameter("radDate", appointmentDate)
                .appendQueryParameter("clipec", clipec)
                .appendQueryParameter("remarks", getRemarks())
                .build();
        String requestUrl = requestUri.toString();
        // The request URL carries the user pin, so it is not logged
        Log.e("com.autotaxi", "CALL_TAXI_REQUEST");
        mainActivity.volleyRequests.makeRequest(CALL_TAXI_REQUEST, requestUrl, 10000);
    }

    /**
     * Get the correct formatted date depending the phone language.
     * @param date date object.
     * @return date in string format.
     */
    private String getLocalizedDate(Date date)
    {
        String formattedDate = "";
        // Language code "el" gets the day-first dd/MM/yyyy order; any other language gets the
        // year-first pattern that is also used for appointmentDate.
        if(Locale.getDefault().getLanguage().equals("el"))
        {
            SimpleDateFormat greekDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            formattedDate = greekDateFormat.format(date);
        } else
        {
            SimpleDateFormat defaultDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            formattedDate = defaultDate.format(date);
        }
        return formattedDate;
    }

    @Override
    public void onVolleyResponse(String requestName, String response)
    {
        // Replies are matched by the name given to makeRequest, and any other name falls through.
        if(requestName.equals(GET_DISTANCE_DURATION))
        {
            handleDistanceDurationJSON(response);
        }
        else if(requestName.equals(GET_ORIGIN_USER_DISTANCE))
        {
            handleUserToOriginJSON(response);
        }
    }

    @Override
    public void onVolleyError(String requestName, String result)
    {
        // Errors are only logged, so the route text and remarks stay as they were.
        Log.e("com.autotaxi", "Volley error: " + result);
    }

    @Override
    public void onNewPopUpData(String newData)
    {
        Log.e("com.autotaxi", "CLIPEC: " + newData);
        clipec = newData;
        Button preferencesButton = (Button) rootView.findViewById(R.id.bt_preferences);
        // An empty string, or all six values at zero, counts as no preference and shows the plain
        // white button; any other value highlights it in yellow.
        if(newData.equals("") || newData.equals("0,0,0,0,0,0"))
        {
            preferencesButton.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.rounded_white));
        } else
        {
            preferencesButton.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.rounded_yellow));
        }
    }
}
