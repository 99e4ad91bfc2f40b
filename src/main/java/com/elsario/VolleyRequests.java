package com.elsario;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one lazily created Volley queue for GET requests. Each result goes to every registered
 * response or error listener, along with the tag the request was made with.
 */
public class VolleyRequests {

    private static final String TAG = "com.autotaxi";

    // Context
    private Context context;

    // Registered response and error callbacks, one per listening class
    List<ResponseListenerBundle<VolleyRequests.ResponseListener, String>> responseListenerList = new ArrayList<>();
    List<ErrorListenerBundle<VolleyRequests.ErrorListener, String>> errorListenerList = new ArrayList<>();
    private RequestQueue mRequestQueue;

    public VolleyRequests(Context appContext) {
        this.context = appContext;
    }

    /**
     * Issues a GET to webUrl. On success every response listener gets requestTag and the body. On
     * failure an error toast is shown first, then every error listener gets requestTag and
     * error.toString().
     */
    public void makeRequest(final String requestTag, String webUrl, int timeoutMs) {

        StringRequest stringRequest = new StringRequest( Request.Method.GET, webUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                for (int i=0; i < responseListenerList.size();i++) {
                    responseListenerList.get(i).getResponseListener().onVolleyResponse(requestTag, response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorToast();
                for (int i=0; i < errorListenerList.size();i++) {
                    errorListenerList.get(i).getErrorListener().onVolleyError(requestTag, error.toString());
                }
            }
        });

        // One retry with backoff multiplier 1.0, so the retry's timeout doubles. For example,
        // timeoutMs 5000 gives a first attempt of 5000 ms and a retry of 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeoutMs,
                1,
                1.0f));

        this.addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Shown on every failed request, before any error listener runs.
     */
    private void showErrorToast() {
        View toastView = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        Toast myToast = new Toast(context);
        myToast.setView(toastView);
        myToast.setDuration(Toast.LENGTH_LONG);
        myToast.show();
    }

    public void stopRequests() {

        // Does nothing when no request has ever been queued, because the queue only exists after
        // the first add. Each request carries its own tag, so the filter takes every pending one.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Adds the specified request to the queue, if tag is specified then it is used else
     * Default TAG is used.
     *
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {

        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }

    /**
     * Returns the request queue, creating it on first use.
     */
    public RequestQueue getRequestQueue() {
        // Created on first use from the context given to the constructor.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this.context);
        }

        return mRequestQueue;
    }

    /**
     * Inside this class the type parameters named ResponseListener and String are plain type
     * variables. They hide the outer interface and java.lang.String.
     */
    public class ResponseListenerBundle<ResponseListener, String> {
        private final ResponseListener responseListener;
        private final String listeningClass;

        public ResponseListenerBundle(ResponseListener responseListener, String listeningClass) {
            this.responseListener = responseListener;
            this.listeningClass = listeningClass;
        }

        public ResponseListener getResponseListener() {
            return this.responseListener;
        }

        public String getListeningClass() {
            return this.listeningClass;
        }
    }

    public class ErrorListenerBundle<ErrorListener, String> {
        private final ErrorListener errorListener;
        private final String listeningClass;

        public ErrorListenerBundle(ErrorListener errorListener, String listeningClass) {
            this.errorListener = errorListener;
            this.listeningClass = listeningClass;
        }

        public ErrorListener getErrorListener() {
            return this.errorListener;
        }

        public String getListeningClass() {
            return this.listeningClass;
        }
    }

    /**
     * Bundles whose stored name contains listeningClass are removed, then the new bundle is
     * appended at the end. Listeners are called in list order.
     */
    public void setResponseListener(VolleyRequests.ResponseListener responseListener, String listeningClass) {
        //Check if there is a listener saved for the activitiy, and if it does, REPLACE it.
        for (int i=0;i < responseListenerList.size(); i++) {
            if (responseListenerList.get(i).getListeningClass().contains(listeningClass)) {
                responseListenerList.remove(i);
            }
        }

        responseListenerList.add(new ResponseListenerBundle<>(responseListener, listeningClass));
    }

    /**
     * Same removal-then-append rule as setResponseListener, applied to the error list.
     */
    public void setErrorListener(VolleyRequests.ErrorListener errorListener, String listeningClass) {
        //Check if there is a listener saved for the activitiy, and if it does, REPLACE it.
        for (int i=0;i < errorListenerList.size(); i++) {
            if (errorListenerList.get(i).getListeningClass().contains(listeningClass)) {
                errorListenerList.remove(i);
            }
        }

        errorListenerList.add(new ErrorListenerBundle<>(errorListener, listeningClass));
    }

    public interface ResponseListener {
        void onVolleyResponse(String requestTag, String response);
    }

    public interface ErrorListener {
        void onVolleyError(String requestTag, String response);
    }
}
