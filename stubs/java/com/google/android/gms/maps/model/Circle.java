/* Stand-in for the Google Play services maps Circle (the real SDK can't be had here). */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

	private double radius;
	private final Collection<Circle> circles;
	private final Runnable changed;

	/**
	 * Stand-in only: made by GoogleMap.addCircle, which passes the circles it draws and what
	 * redraws the map.
	 */
	public Circle(double radius, Collection<Circle> circles, Runnable changed) {
		this.radius = radius;
		this.circles = circles;
		this.changed = changed;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
		changed.run();
	}

	public void remove() {
		circles.remove(this);
		changed.run();
	}
}
