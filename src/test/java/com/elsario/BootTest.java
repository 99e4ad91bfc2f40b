/*
 * Checks both outcomes of the location permission. With it granted the app shows the launch
 * screen, and a simulated GPS fix reaches mostRecentLocation and the value bundle. Without it the
 * app asks for ACCESS_FINE_LOCATION; a denial shows the no-permission popup, whose positive button
 * finishes the activity.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;

import org.junit.Test;

/** Job 1: the location permission decides between booting and the no-permission popup. */
public class BootTest extends AppRun {

    @Test
    public void grantedPermissionBootsWithLocationUpdatesAndLaunchScreen() {
        start(true);
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        feedLocation(LATITUDE, LONGITUDE);
        assertNotNull(activity.mostRecentLocation);
        assertEquals(LATITUDE, activity.valueBundle.getUserLatitude(), 1e-9);
    }

    @Test
    public void deniedPermissionShowsPopupWhoseButtonExits() {
        start(false);
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is passed straight to the callback with request code 300, and no fragment has
        // been displayed yet.
        activity.onRequestPermissionsResult(300, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
            new int[]{PackageManager.PERMISSION_DENIED});
        Dialog popup = latestDialog();
        assertEquals(activity.getString(R.string.no_location_permission), text(popup, R.id.tv_title));
        assertEquals("None yet...", activity.getDisplayedFragment());
        popup.findViewById(R.id.bt_positive).performClick();
        assertTrue(activity.isFinishing());
    }
}
