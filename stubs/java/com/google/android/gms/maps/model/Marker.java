/* Stand-in for the Google Play services maps Marker (the real SDK can't be had here). */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

	private LatLng position;
	private final Collection<Marker> markers;
	private final Runnable changed;

	/**
	 * Stand-in only: made by GoogleMap.addMarker, which passes the markers it draws and what
	 * redraws the map.
	 */
	public Marker(LatLng position, Collection<Marker> markers, Runnable changed) {
		this.position = position;
		this.markers = markers;
		this.changed = changed;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		changed.run();
	}

	public void remove() {
		markers.remove(this);
		changed.run();
	}
}
