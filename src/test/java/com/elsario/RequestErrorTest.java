/*
 * Exercises the activity's volleyRequests helper. A request to a page the server lacks must reach
 * the registered error listener with its tag and show the request_failed toast. stopRequests must
 * cancel a request still in the queue.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 17: a failed request shows the error toast and reaches the error listeners. */
public class RequestErrorTest extends AppRun {

    @Test
    public void failedRequestShowsTheErrorToast() throws Exception {
        startToLogin();
        // A one-slot array lets the lambda record the failing tag.
        final String[] failed = new String[1];
        activity.volleyRequests.setErrorListener((tag, error) -> failed[0] = tag, "RequestErrorTest");
        activity.volleyRequests.makeRequest("MISSING_PAGE", "https://booking.example/develop/scripts/elsario2/missing.php", 2000);
        waitFor("the error", () -> failed[0] != null);
        assertEquals("MISSING_PAGE", failed[0]);
        assertEquals(activity.getString(R.string.request_failed), ((TextView) ShadowToast.getLatestToast().getView()).getText());
    }

    /** MainActivity.onDestroy stops what the app still has pending. */
    @Test
    public void stopRequestsCancelsThePendingRequests() throws Exception {
        startToLogin();
        List<Request<?>> queued = new ArrayList<>();
        // The request object is caught from the queue's own event by its tag PAGE, so its cancel
        // flag can be read later.
        activity.volleyRequests.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && "PAGE".equals(request.getTag())) queued.add(request);
        });
        activity.volleyRequests.makeRequest("PAGE", "https://customers.example/develop/scripts/elsario2/agreement.php?language=en", 2000);
        // Runs straight after makeRequest, before any answer can be handled; get(0) throws if no
        // request was queued.
        activity.volleyRequests.stopRequests();
        assertTrue(queued.get(0).isCanceled());
    }
}
