// Stand-in for the Google Maps Android SDK's UiSettings (play-services-maps, needs Play services on a phone):
// the map's control flags, kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
