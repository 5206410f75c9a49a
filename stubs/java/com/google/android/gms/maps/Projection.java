/* Stand-in for the Google Play services maps Projection (the real SDK can't be had here). */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between view pixels and degrees for the camera it was taken at (like the real one, it
 * does not follow later camera moves). The map is equirectangular: the world is 256 * 2^zoom
 * pixels wide and half that high, with the camera target at the centre of the view.
 */
public final class Projection {

	private final LatLng target;
	// Pixels per degree, of latitude and of longitude alike
	final double scale;
	private final float centerX;
	private final float centerY;

	Projection(LatLng target, float zoom, int width, int height) {
		this.target = target;
		// One scale serves both axes here; the real map's Mercator stretches latitude toward the
		// poles.
		scale = 256 * Math.pow(2, zoom) / 360;
		centerX = width / 2f;
		centerY = height / 2f;
	}

	public Point toScreenLocation(LatLng location) {
		// The shorter way round from the target, so that the 180th meridian is no edge
		double longitude = ((location.longitude - target.longitude) % 360 + 540) % 360 - 180;
		return new Point((int) Math.round(centerX + longitude * scale),
				(int) Math.round(centerY - (location.latitude - target.latitude) * scale));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(target.latitude - (point.y - centerY) / scale, target.longitude + (point.x - centerX) / scale);
	}
}
