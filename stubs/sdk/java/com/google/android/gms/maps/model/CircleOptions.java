// Stand-in for the Google Maps Android SDK's CircleOptions (play-services-maps, not served by a registry
// here): a new circle's centre and radius; nothing is drawn, so its colour and stroke are not kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
