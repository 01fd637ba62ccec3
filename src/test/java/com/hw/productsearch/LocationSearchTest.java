/*
 * LocationSearchTest checks the current-location path of the search form on MainActivity. The
 * DeviceGeocoder shadow records the coordinates it is asked about and answers with postal code
 * 90089. setUp starts the server, builds MainActivity, and keeps the permission request the
 * activity made while being set up. It then types a keyword, picks the nearby option and enters a
 * distance of 1. Each test answers that saved request as granted or denied through answer(), then
 * checks the search URL sent to ResultsActivity or the toast and the repeated request.
 */
package com.hw.productsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSearchTest.DeviceGeocoder.class)
public class LocationSearchTest {
    /** The device's geocoder: the address of any location it is asked about is in 90089. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The latitude and longitude from the most recent getFromLocation call. It is static so
         * the test can read what the shadow received.
         */
        static List<Double> asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = List.of(latitude, longitude);
            Address address = new Address(Locale.US);
            address.setPostalCode("90089");
            return Collections.singletonList(address);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The permission request MainActivity made during setup. answer() replays its request code and
     * permissions back to the activity.
     */
    private ShadowActivity.PermissionsRequest request;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        request = shadowOf(activity).getLastRequestedPermission();
        ((TextView) activity.findViewById(R.id.sf_keyword)).setText("camera");
        activity.findViewById(R.id.sf_nearby).performClick();
        ((TextView) activity.findViewById(R.id.sf_distance)).setText("1");
    }

    private void answer(int grant) {
        // Reports the same result for both entries of a two-element result array. It then idles so
        // that whatever the activity posts in response runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant, grant});
        TestSupport.idle();
    }

    @Test
    public void grantedLocationIsGeocodedIntoTheSearch() {
        // A GPS fix at the given coordinates, stamped with the current time, is handed to the
        // shadow LocationManager before permission is granted.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.0224);
        here.setLongitude(-118.2851);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);

        // The permissions are granted in the application shadow before the callback runs, so any
        // permission check the activity makes afterwards passes.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        answer(PackageManager.PERMISSION_GRANTED);

        // a zip typed for an earlier search is not sent as the current location's
        activity.findViewById(R.id.sf_zip).performClick();
        ((TextView) activity.findViewById(R.id.sf_zip_code)).setText("10001");
        activity.findViewById(R.id.sf_search).performClick();
        // With the zip option selected, the typed zip 10001 goes into buyerPostalCode.
        assertTrue(TestSupport.nextStarted(activity, ResultsActivity.class).getStringExtra("url").contains("&buyerPostalCode=10001&"));
        activity.findViewById(R.id.sf_current_location).performClick();
        activity.findViewById(R.id.sf_search).performClick();
        String url = TestSupport.nextStarted(activity, ResultsActivity.class).getStringExtra("url");
        // The geocoder received exactly the coordinates of the simulated fix.
        assertEquals(List.of(34.0224, -118.2851), DeviceGeocoder.asked);
        // The zip from the geocoder replaces the earlier 10001. The distance of 1 typed in setUp
        // becomes the MaxDistance filter.
        assertTrue(url, url.contains("&buyerPostalCode=90089&itemFilter(0).name=MaxDistance&itemFilter(0).value=1&"));
        ResultsActivity results = ResultsActivityTest.open(url);
        RecyclerView recycler = results.findViewById(R.id.results_recycler_view_id);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("Zip: 90007", ResultsActivityTest.text(ResultsActivityTest.card(recycler, 0), R.id.product_zip_id));

        // the location updates that the search form started end with it
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        // Destroying the activity must remove the one location listener it registered, which takes
        // the count from 1 to 0.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void deniedPermissionShowsToastAndSearchAsksAgain() {
        // Denial shows a toast explaining that the location cannot be read.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("Location permission denied. Cannot access device location.", ShadowToast.getTextOfLatestToast());

        // Discards anything already started so the check below sees only what the search click
        // starts.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.sf_search).performClick();
        assertNull(TestSupport.nextStarted(activity, ResultsActivity.class));
        // Instead of opening results, the search click asks again for location, with coarse
        // location as the first permission requested.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
