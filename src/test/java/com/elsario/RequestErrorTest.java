package com.elsario;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 17: a failed request shows the error toast and reaches the error listeners. */
public class RequestErrorTest extends AppRun {

    @Test
    public void failedRequestShowsTheErrorToast() throws Exception {
        startToLogin();
        final String[] failed = new String[1];
        activity.volleyRequests.setErrorListener((tag, error) -> failed[0] = tag, "RequestErrorTest");
        activity.volleyRequests.makeRequest("MISSING_PAGE", "https://booking.example/develop/scripts/elsario2/missing.php", 2000);
        waitFor("the error", () -> failed[0] != null);
        assertEquals("MISSING_PAGE", failed[0]);
        assertEquals(activity.getString(R.string.request_failed), ((TextView) ShadowToast.getLatestToast().getView()).getText());
    }
}
