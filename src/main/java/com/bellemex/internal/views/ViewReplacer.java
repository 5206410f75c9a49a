package com.bellemex.internal.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Moves the ad's view between the ad space and a modal container. Each move works from its
 * arguments alone, so a view may be restored by another instance than the one that moved it.
 */
public class ViewReplacer {

	/**
	 * Takes the view out of its parent and puts it into the new parent.
	 */
	public void replace(View view, ViewGroup newParent, Context context, ViewGroup.LayoutParams layoutParams) {
		detach(view);
		newParent.addView(view, layoutParams);
	}

	/**
	 * Takes the view out of the modal container and puts it back into the ad space.
	 */
	public void restore(View view, ViewGroup adSpace, Context context, RelativeLayout.LayoutParams layoutParams) {
		detach(view);
		adSpace.addView(view, layoutParams);
	}

	private void detach(View view) {
		// A view can have only one parent, and addView throws IllegalStateException while it still
		// has one. A view with no parent is added as it is.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
