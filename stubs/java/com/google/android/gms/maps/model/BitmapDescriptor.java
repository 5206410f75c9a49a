/* Stand-in for the Google Play services maps BitmapDescriptor (the real SDK can't be had here). */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A marker image, given as a bitmap or as a drawable resource decoded when first drawn. */
public final class BitmapDescriptor {

	private Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** Stand-in only (the real class is opaque): the image, for the map that draws it. */
	public Bitmap getBitmap(Resources resources) {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(resources, resourceId);
		}
		return bitmap;
	}
}
