// Stand-in for the Google Maps Android SDK's SupportMapFragment (play-services-maps, needs Play services on a
// phone): a fragment with an empty view whose GoogleMap (markers, circles, camera kept in memory) is handed
// out on the main thread once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendentes = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        for (OnMapReadyCallback callback : pendentes) {
            mainHandler.post(() -> callback.onMapReady(map));
        }
        pendentes.clear();
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            mainHandler.post(() -> callback.onMapReady(map));
        } else {
            pendentes.add(callback);
        }
    }
}
