package com.bellemex.internal.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ViewSwitcher;

import com.bellemex.internal.interfaces.NoneAnimatedAdViewSwitchListener;

/**
 * Switches between the two ad web views. A switch without animations reports the dismissing of
 * the old ad and the presenting of the new one itself, through the given handler; animated
 * switches leave that to the animations' listeners.
 */
public class WSViewSwitcher extends ViewSwitcher {

	private Handler handler;
	private NoneAnimatedAdViewSwitchListener noneAnimatedAdViewSwitchListener;

	public WSViewSwitcher(Context context, Handler handler) {
		super(context);
		this.handler = handler;
	}

	public void setNoneAnimatedAdViewSwitchListerner(NoneAnimatedAdViewSwitchListener listener) {
		noneAnimatedAdViewSwitchListener = listener;
	}

	@Override
	public void showNext() {
		// Whether the switch is animated is judged by the animations set at the moment showNext is
		// called.
		boolean isAnimated = getInAnimation() != null || getOutAnimation() != null;
		super.showNext();
		if (!isAnimated) {
			// Events are posted so they come after showNext has returned. The listener is read
			// when the task runs, so recycling the switcher first drops them.
			handler.post(new Runnable() {

				@Override
				public void run() {
					NoneAnimatedAdViewSwitchListener listener = noneAnimatedAdViewSwitchListener;
					if (listener != null) {
						listener.onAdDismissing();
						listener.onAdDismissed();
						listener.onAdPresenting();
						listener.onAdPresented();
					}
				}
			});
		}
	}

	/** The child that isn't displayed. */
	@Override
	public View getNextView() {
		// Assumes two children. With only one, getChildAt(1) gives null.
		return getChildAt(getDisplayedChild() == 0 ? 1 : 0);
	}

	/**
	 * Empties the switcher for good: views, animations and listener.
	 */
	public void recycleWsViewSwitcher() {
		noneAnimatedAdViewSwitchListener = null;
		// Cleared animations also mean any later showNext counts as not animated.
		setInAnimation(null);
		setOutAnimation(null);
		removeAllViews();
	}
}
