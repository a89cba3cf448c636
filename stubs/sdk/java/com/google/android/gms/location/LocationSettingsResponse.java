// Stand-in for Google Play services' LocationSettingsResponse (play-services-location, not served by a
// registry here): the result of a settings check that passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
