/* Stand-in for the Facebook Android SDK 3.x LikeView (the real SDK can't be had here): a like button that toggles locally. */
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {

	public enum Style {
		STANDARD,
		BUTTON
	}

	private final Button button;
	private String objectId;
	private Style likeViewStyle = Style.STANDARD;
	private boolean liked;

	public LikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		button = new Button(context);
		button.setText("Like");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the label flips here; the real view likes the object on Facebook.
				liked = !liked;
				button.setText(liked ? "Liked" : "Like");
			}
		});
		addView(button);
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setLikeViewStyle(Style likeViewStyle) {
		this.likeViewStyle = likeViewStyle;
	}

	/**
	 * Liking never leaves the app, so no activity result is the view's.
	 */
	public static boolean handleOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
