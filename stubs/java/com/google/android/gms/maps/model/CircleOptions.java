/* Stand-in for the Google Play services maps CircleOptions (the real SDK can't be had here). */
package com.google.android.gms.maps.model;

/** The radius is in metres, the stroke width in pixels; the defaults are those of the real class. */
public final class CircleOptions {

	private LatLng center;
	private double radius;
	private int fillColor;
	private int strokeColor = 0xff000000;
	private float strokeWidth = 10;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
