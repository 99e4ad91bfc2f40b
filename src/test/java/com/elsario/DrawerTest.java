/*
 * Checks the navigation drawer: rows 0, 2, 3 and 4 load a web page carrying the user's number, pin
 * and agent, the map row removes the web view and clears the page, and the exit row asks before
 * exiting. tapDrawerRow item-clicks a row built from the adapter.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;

/** Job 10: the drawer's pages in the web view, map closing them, and exit. */
public class DrawerTest extends AppRun {

    private void tapDrawerRow(int position) {
        ListView list = (ListView) activity.findViewById(R.id.navList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // 400 simulated ms let delayed work from the tap run before the view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void pagesOpenWithTheUsersDataAndMapClosesThem() throws Exception {
        startToMap("306900000101");
        String pin = activity.dataStorage.getData("userpin");
        // Indexed by drawer row; row 1 is the map and is checked separately.
        String[] pages = {"profile", null, "history", "info", "help"};
        for (int row : new int[]{0, 2, 3, 4}) {
            tapDrawerRow(row);
            WebView webView = (WebView) activity.findViewById(R.id.webview);
            Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
            assertEquals("/develop/scripts/elsario2/client/" + pages[row] + "/", url.getPath());
            assertEquals("306900000101", url.getQueryParameter("number"));
            assertEquals(pin, url.getQueryParameter("userpin"));
            assertEquals("taxifast", url.getQueryParameter("agent"));
            assertEquals(pages[row], activity.valueBundle.getWebviewPage());
        }
        // The last loaded URL keeps its number, pin and agent query while its path is swapped for
        // the profile page, which is fetched over HTTP and must show the name registered by
        // storeSignedUpUser.
        String profile = get(Uri.parse(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl()).buildUpon()
            .path("/develop/scripts/elsario2/client/profile/").build().toString());
        assertTrue(profile, profile.contains("Test User"));

        tapDrawerRow(1);
        assertNull(activity.valueBundle.getWebviewPage());
        assertNull(activity.findViewById(R.id.webview));

        tapDrawerRow(5);
        assertEquals(activity.getString(R.string.exit_message) + activity.getString(R.string.app_name) + "?",
            text(latestDialog(), R.id.tv_alert));
    }
}
