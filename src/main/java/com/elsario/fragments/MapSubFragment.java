/*
 * Builds the map screen from the shared ValueBundle of MainActivity: it reverse-geocodes the agent
 * point into the origin, wires the destination search and the buttons, and registers itself for
 * Volley answers and errors under its class name. The answer to the taxi call sets callId and,
 * with a positive search time, starts polling for offers every 3 s until drivers offer or the
 * deadline passes. Picking a driver sends choosedriver, whose answer either shows the driver or a
 * cancelled notice. The address, driver and message pop-ups report back through the three
 * onNewPopUpData overloads. The host must be MainActivity, since onCreateView uses mainActivity
 * without a check.
 */
package com.elsario.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.elsario.AddressSuggestion;
import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.ValueBundle;
import com.elsario.VolleyRequests;
import com.elsario.popup.AddressPopUp;
import com.elsario.popup.CancelledTaxiPopUp;
import com.elsario.popup.DriverListPopUp;
import com.elsario.popup.MessagePopUp;
import com.elsario.popup.NoTaxiPopUp;
import com.elsario.popup.SearchDriverPopUp;
import com.elsario.utils.OnOneOffClickListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen of the chosen centre: the origin (the address of the point the centres were found
 * for, or one from the address book), the destination search, and the way on to the trip
 * specifications. It also follows the taxi call that those send: the driver search, the drivers'
 * offers, the chosen driver, and messages to the dispatcher.
 */
public class MapSubFragment extends Fragment implements VolleyRequests.ResponseListener, VolleyRequests.ErrorListener,
        AddressPopUp.PopUpCallbackListener, DriverListPopUp.PopUpCallbackListener, MessagePopUp.PopUpCallbackListener
{
    /**
     * Tags that route answers in onVolleyResponse; an answer tagged SEND_MESSAGE matches no case
     * there and is ignored.
     */
    public static final String GET_OFFERS_REQUEST = "GET_OFFERS";
    public static final String CHOOSE_DRIVER_REQUEST = "CHOOSE_DRIVER";
    public static final String SEND_MESSAGE_REQUEST = "SEND_MESSAGE";

    private static final String CALL_TAXI_URL = "https://customers.taxi-service.example/develop/scripts/elsario2/client/map/calltaxi.php?";
    /**
     * Delay, in ms, between receiving an empty offers answer and asking again.
     */
    private static final long OFFERS_POLL_INTERVAL = 3000;

    private MainActivity mainActivity;
    private MainFragment mainFragment;
    private ValueBundle valueBundle;
    private View rootView;

    /**
     * The latest geocoder matches for the destination search; a clicked suggestion is matched back
     * to one of these by its first address line.
     */
    private List<Address> destinationResults = new ArrayList<>();
    /**
     * Posts to the main thread, where the background geocoder results and the offer polls must run
     * because they touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The call that is on: its id on the server and when its driver search ends.
    private String callId = "";
    /**
     * uptimeMillis value after which an empty offers answer ends the search.
     */
    private long searchDeadline;
    /**
     * Non-null exactly while a driver search runs; handleOffersJSON ignores answers while it is
     * null.
     */
    private SearchDriverPopUp searchDriverPopUp;
    /**
     * Kept from the driver pop-up until the server confirms the choice, then shown.
     */
    private String driverName, driverTaxi, driverImg;

    public static MapSubFragment newInstance(MainFragment mainFragment)
    {
        MapSubFragment fragment = new MapSubFragment();
        // The parent is needed to switch sub-fragments and to dismiss its cover.
        fragment.mainFragment = mainFragment;
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Any other host leaves mainActivity null.
        if (context instanceof MainActivity)
        {
            mainActivity = (MainActivity) context;
        } else mainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.sub_fragment_map, container, false);
        // Answers and errors for requests made with this screen's tags come back to
        // onVolleyResponse and onVolleyError.
        mainActivity.volleyRequests.setResponseListener(this, this.getClass().getSimpleName());
        mainActivity.volleyRequests.setErrorListener(this, this.getClass().getSimpleName());

        // The same object the activity holds, so the origin and destination set here outlive this
        // screen.
        valueBundle = mainActivity.valueBundle;

        setOriginFromAgentPoint();
        setDestinationSearch();
        setButtonListeners();

        // The cover is dismissed only after the origin and listeners are in place.
        mainFragment.dismissCoverIfOpen();
        return rootView;
    }

    /**
     * The origin is the address of the point the centres were found for.
     */
    private void setOriginFromAgentPoint()
    {
        double latitude = valueBundle.getAgentLatitude();
        double longitude = valueBundle.getAgentLongitude();
        String address = "";
        try
        {
            // Asks for one address for the agent point and uses its first line; this lookup runs
            // on the main thread.
            List<Address> addresses = new Geocoder(mainActivity, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty())
            {
                address = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e)
        {
            // On a lookup failure, or with no match, the origin keeps the point's coordinates with
            // an empty address.
            e.printStackTrace();
        }
        setOrigin(address, latitude, longitude);
    }

    private void setOrigin(String address, double latitude, double longitude)
    {
        // The bundle and the on-screen label are written together so they show the same origin.
        valueBundle.setOrigin(address, latitude, longitude);
        ((TextView) rootView.findViewById(R.id.tv_origin)).setText(address);
    }

    /**
     * Typed text is looked up by the geocoder off the main thread, and its answers become the
     * suggestion rows. A picked row is the destination.
     */
    private void setDestinationSearch()
    {
        final FloatingSearchView searchView = (FloatingSearchView) rootView.findViewById(R.id.search_destination);
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener()
        {
            @Override
            public void onSearchTextChanged(String oldQuery, final String newQuery)
            {
                // A blank query clears the rows and starts no lookup.
                if (newQuery.trim().isEmpty())
                {
                    searchView.clearSuggestions();
                    return;
                }
                searchView.showProgress();
                // Each text change starts its own lookup thread, and whichever result is posted
                // last sets the rows.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        List<Address> found = new ArrayList<>();
                        try
                        {
                            // Up to 5 matches; on an IOException the list stays empty and the rows
                            // are cleared.
                            found = new Geocoder(mainActivity, Locale.getDefault()).getFromLocationName(newQuery, 5);
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        final List<Address> results = found;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Replaced on the main thread in the same step as the rows, so a
                                // click is matched against the list that produced the rows on
                                // screen.
                                destinationResults = results;
                                List<AddressSuggestion> suggestions = new ArrayList<>();
                                for (Address address : results)
                                {
                                    suggestions.add(new AddressSuggestion(address.getAddressLine(0)));
                                }
                                searchView.swapSuggestions(suggestions);
                                searchView.hideProgress();
                            }
                        });
                    }
                }).start();
            }
        });

        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener()
        {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion)
            {
                // With duplicate first lines the first match wins: two results both reading "Main
                // St 1" both give the first one's coordinates.
                for (Address address : destinationResults)
                {
                    if (address.getAddressLine(0).equals(searchSuggestion.getBody()))
                    {
                        valueBundle.setDestination(address.getAddressLine(0), address.getLatitude(), address.getLongitude());
                        searchView.setSearchBarTitle(address.getAddressLine(0));
                        break;
                    }
                }
            }

            // Pressing search without picking a row leaves the destination unchanged.
            @Override
            public void onSearchAction(String currentQuery)
            {
            }
        });
    }

    private void setButtonListeners()
    {
        // OnOneOffClickListener drops a repeat tap within its interval, so a double tap opens one
        // pop-up.
        rootView.findViewById(R.id.bt_addresses).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                // A chosen address comes back through onNewPopUpData(address, latitude, longitude)
                // and replaces the origin.
                new AddressPopUp(mainActivity, valueBundle, mainActivity.volleyRequests).setListener(MapSubFragment.this);
            }
        });

        rootView.findViewById(R.id.bt_next).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                // The parent swaps in the specifications screen; the origin and destination are
                // already in the shared bundle.
                mainFragment.whichFragmentToDisplay(MainFragment.SPECIFICATIONS_SUBFRAGMENT);
            }
        });

        // handleCallTaxiJSON shows this button once a call exists; it is hidden again when no taxi
        // is found or the call is cancelled.
        rootView.findViewById(R.id.bt_message).setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v)
            {
                new MessagePopUp(mainActivity).setListener(MapSubFragment.this);
            }
        });
    }

    /**
     * A request about the call that is on, with the user's number and pin.
     */
    private void makeCallRequest(String requestTag, String action, String name, String value)
    {
        // Builds the query as action, number, pin, callid and the extra pair, for example
        // action=getoffers and language=en, with the values URL-encoded; a number or pin never
        // saved goes out as "empty".
        String url = Uri.parse(CALL_TAXI_URL).buildUpon()
                .appendQueryParameter("action", action)
                .appendQueryParameter("number", mainActivity.dataStorage.getData("number"))
                .appendQueryParameter("pin", mainActivity.dataStorage.getData("userpin"))
                .appendQueryParameter("callid", callId)
                .appendQueryParameter(name, value)
                .build().toString();
        // The answer comes back to onVolleyResponse under requestTag.
        mainActivity.volleyRequests.makeRequest(requestTag, url, 10000);
    }

    private void askForOffers()
    {
        // The default locale's language code, such as "en" or "el".
        makeCallRequest(GET_OFFERS_REQUEST, "getoffers", "language", Locale.getDefault().getLanguage());
    }

    @Override
    public void onVolleyResponse(String requestTag, String response)
    {
        // An answer arriving after the fragment is detached is dropped, since the handlers below
        // use its views and its context.
        if (!isAdded())
            return;
        try
        {
            switch (requestTag)
            {
                case SpecificationsSubFragment.CALL_TAXI_REQUEST:
                    handleCallTaxiJSON(new JSONObject(response));
                    break;
                case GET_OFFERS_REQUEST:
                    handleOffersJSON(new JSONObject(response));
                    break;
                case CHOOSE_DRIVER_REQUEST:
                    handleChosenDriverJSON(new JSONObject(response));
                    break;
            }
        } catch (JSONException e)
        {
            // A malformed answer from any handler ends up here: it is logged and nothing changes,
            // and if it was an offers answer no further poll is scheduled.
            e.printStackTrace();
        }
    }

    /**
     * The call's answer: its id and how long to search for a driver. An appointment gets no
     * search time and starts no search.
     */
    private void handleCallTaxiJSON(JSONObject answer) throws JSONException
    {
        // A status other than "1", or none at all, leaves callId unchanged and starts nothing.
        if (!answer.optString("status").equals("1"))
            return;
        callId = answer.getString("callid");
        rootView.findViewById(R.id.bt_message).setVisibility(View.VISIBLE);
        // optInt gives 0 when the field is missing, which is handled like an appointment.
        int searchTime = answer.optInt("searchtime");
        if (searchTime > 0)
        {
            valueBundle.setSearchTime(searchTime);
            // A searchtime of 60 sets the deadline 60000 ms from now; the 1000L keeps the product
            // in long.
            searchDeadline = SystemClock.uptimeMillis() + searchTime * 1000L;
            // The search pop-up stays open until endSearch dismisses it.
            searchDriverPopUp = new SearchDriverPopUp(mainActivity, valueBundle);
            askForOffers();
        }
    }

    /**
     * Drivers that offer end the search with the list to choose from. Without them the server is
     * asked again until the search time ends, and then no taxi is shown.
     */
    private void handleOffersJSON(JSONObject answer) throws JSONException
    {
        // Answers that arrive after the search has ended, or when none was started, are ignored.
        if (searchDriverPopUp == null)
            return;
        // getJSONArray throws when "drivers" is missing; onVolleyResponse catches the exception
        // and polling stops.
        if (answer.getJSONArray("drivers").length() > 0)
        {
            endSearch();
            valueBundle.setDriverListData(answer.getJSONArray("drivers").toString());
            new DriverListPopUp(mainActivity, valueBundle).setListener(this);
        } else if (SystemClock.uptimeMillis() >= searchDeadline)
        {
            endSearch();
            rootView.findViewById(R.id.bt_message).setVisibility(View.GONE);
            new NoTaxiPopUp(mainActivity);
        } else
        {
            // The next poll is scheduled from this answer, so the polls of one search never
            // overlap.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    askForOffers();
                }
            }, OFFERS_POLL_INTERVAL);
        }
    }

    private void endSearch()
    {
        // Must run only while a search is active, since searchDriverPopUp is used without a check;
        // clearing it makes later offers answers be ignored.
        searchDriverPopUp.dismissPopUp();
        searchDriverPopUp = null;
    }

    /**
     * The server confirms the chosen driver, or answers that the call was cancelled.
     */
    private void handleChosenDriverJSON(JSONObject answer)
    {
        // A cancelled call hides the message button and shows no driver.
        if (answer.optString("status").equals("cancelled"))
        {
            rootView.findViewById(R.id.bt_message).setVisibility(View.GONE);
            new CancelledTaxiPopUp(mainActivity);
            return;
        }
        ((TextView) rootView.findViewById(R.id.tv_driver)).setText(
                getString(R.string.driver_name) + driverName + "\n" + getString(R.string.driver_code) + driverTaxi);
        // Loads the image the driver pop-up named into the view in the background.
        Picasso.with(mainActivity).load(driverImg).into((ImageView) rootView.findViewById(R.id.iv_driver));
        // The driver panel becomes visible only after the server confirms the choice.
        rootView.findViewById(R.id.ll_driver).setVisibility(View.VISIBLE);
    }

    @Override
    public void onVolleyError(String requestTag, String error)
    {
        // Errors are only logged; nothing is retried, and a failed offers request schedules no
        // further poll.
        Log.e("com.autotaxi", "Volley error: " + requestTag + " " + error);
    }

    @Override
    public void onNewPopUpData(String address, Double latitude, Double longitude)
    {
        // An address-book pick replaces the origin in the bundle and on screen.
        setOrigin(address, latitude, longitude);
    }

    @Override
    public void onNewPopUpData(String driverName, String driverTaxi, String driverImgId)
    {
        // Kept for handleChosenDriverJSON, which shows them after the server confirms.
        this.driverName = driverName;
        this.driverTaxi = driverTaxi;
        this.driverImg = driverImgId;
        // The driver's taxi code is what identifies the choice to the server.
        makeCallRequest(CHOOSE_DRIVER_REQUEST, "choosedriver", "taxi", driverTaxi);
    }

    @Override
    public void onNewPopUpData(String message)
    {
        // Sent under the current callId; its answer is not handled.
        makeCallRequest(SEND_MESSAGE_REQUEST, "message", "text", message);
    }
}
