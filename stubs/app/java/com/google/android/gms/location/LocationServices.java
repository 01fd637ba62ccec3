/*
 * Stand-in for Google Play services' location API, whose real client needs the Google Play
 * services app that these machines lack: just what the app calls, answered from Android's
 * LocationManager and returning the real Task of play-services-tasks.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
