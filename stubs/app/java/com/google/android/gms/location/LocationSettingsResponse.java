/* Stand-in for Google Play services' location settings response (see LocationServices). */
package com.google.android.gms.location;

/**
 * Lacks Play services' getLocationSettingsStates.
 */
public class LocationSettingsResponse {
}
