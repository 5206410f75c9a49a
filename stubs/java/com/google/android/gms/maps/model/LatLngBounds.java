/* Stand-in for the Google Play services maps LatLngBounds (the real SDK can't be had here). */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude box. As in the real class, the builder extends the box east or west,
 * whichever is shorter, so a box may cross the 180th meridian (west then greater than east).
 */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isInfinite(west)) {
				west = east = lng;
			} else if (west <= east ? lng < west || lng > east : lng < west && lng > east) {
				if ((lng - east + 360) % 360 < (west - lng + 360) % 360) {
					east = lng;
				} else {
					west = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			// With nothing included this gives no usable box; the real builder throws
			// IllegalStateException.
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
