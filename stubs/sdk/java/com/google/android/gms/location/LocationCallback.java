// Stand-in for Google Play services' LocationCallback (play-services-location, not served by a registry
// here): receives location updates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
