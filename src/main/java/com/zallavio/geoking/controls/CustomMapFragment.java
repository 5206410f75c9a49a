package com.zallavio.geoking.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view sits inside a MapWrapperLayout, so the game sees every touch on the map
 * (pin drag, double-tap zoom) even while the map's own gestures are off.
 */
public class CustomMapFragment extends SupportMapFragment {

    /**
     * Null until onCreateView runs, and replaced each time the fragment's view is created again.
     */
    private MapWrapperLayout mMapWrapperLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        // The wrapper becomes the fragment's root view, so its touch handling runs before the map
        // view, its only child.
        mMapWrapperLayout = new MapWrapperLayout(getActivity());
        mMapWrapperLayout.addView(mapView);

        return mMapWrapperLayout;
    }

    /**
     * Valid once the view exists, i.e. after the layout holding this fragment is set.
     */
    public void setOnTouchListener(MapWrapperLayout.OnTouchListener onTouchListener) {
        mMapWrapperLayout.setOnTouchListener(onTouchListener);
    }
}
