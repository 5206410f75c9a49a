/* Stand-in for the Google Play services maps SupportMapFragment (the real SDK can't be had here). */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment showing a GoogleMap. */
public class SupportMapFragment extends Fragment {

	// Made with the fragment, so getMap() answers as soon as the layout holding it is inflated
	private final GoogleMap map = new GoogleMap();

	public final GoogleMap getMap() {
		// Never null here; the real one gives null before its view exists.
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(getActivity());
	}
}
