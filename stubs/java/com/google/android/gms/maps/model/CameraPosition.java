/* Stand-in for the Google Play services maps CameraPosition (the real SDK can't be had here). */
package com.google.android.gms.maps.model;

/** Where the camera looks; this flat map has no tilt or bearing. */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom);
	}
}
