/* Stand-in for the Google Play services maps Polyline (the real SDK can't be had here). */
package com.google.android.gms.maps.model;

/** A line on the map; GoogleMap keeps it with the options it was made from. */
public final class Polyline {
}
