package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bellemex.internal.interfaces.WSSplashListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

/**
 * The full-screen dialog a splash (interstitial) ad is shown in, with a close button in the top
 * right corner. It closes on the close button, the back key, a force stop, or when the timeout
 * runs out; each way the listener hears onSplashClosing before the dialog goes and onSplashClosed
 * after.
 */
public class SplashDialog extends Dialog {

	private static final int CLOSE_BUTTON_SIZE = 50;

	private Handler handler;
	private FrameLayout container;
	private ImageButton closeButton;
	private WSSplashListener splashListener;
	private boolean isAutoClose = true;
	private boolean isContentLoading = false;
	private boolean isClosed = false;
	private int timeOut = 0;

	/**
	 * One shared Runnable lets removeCallbacks cancel whatever timeout is pending.
	 */
	private Runnable closeTask = new Runnable() {

		@Override
		public void run() {
			closeSplash();
		}
	};

	public SplashDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// The handler runs on the thread that builds the dialog, where the timeout fires; that
		// thread needs a looper.
		handler = new Handler();
		container = new FrameLayout(context);

		closeButton = new ImageButton(context);
		closeButton.setBackgroundDrawable(new BitmapDrawable(context.getResources(), ImageUtils.getImageBitMapData("modalClose")));
		closeButton.setLayoutParams(new FrameLayout.LayoutParams(IOUtils.getDpToPix(context, CLOSE_BUTTON_SIZE), IOUtils.getDpToPix(context,
				CLOSE_BUTTON_SIZE), Gravity.TOP | Gravity.RIGHT));
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeSplash();
			}
		});
		// super is called here because this class's override would clear the container and try to
		// add it into itself.
		super.setContentView(container);
	}

	/**
	 * Whether the timeout starts as soon as the dialog shows; ads with media start it when their
	 * media ends instead.
	 */
	public void setAutoClose(boolean isAutoClose) {
		this.isAutoClose = isAutoClose;
	}

	/**
	 * @param timeOut in milliseconds; 0 or less means the dialog never closes by itself
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setWSSplashListener(WSSplashListener splashListener) {
		this.splashListener = splashListener;
	}

	public void setContentLoading(boolean isContentLoading) {
		this.isContentLoading = isContentLoading;
	}

	public boolean isContentLoading() {
		return isContentLoading;
	}

	/**
	 * Shows the view under the close button.
	 */
	@Override
	public void setContentView(View view) {
		container.removeAllViews();
		container.addView(view);
		// The button is added last so the FrameLayout draws it on top of the ad.
		container.addView(closeButton);
	}

	@Override
	public void show() {
		super.show();
		if (isAutoClose) {
			startAutoDialogClosing();
		}
	}

	/**
	 * Stops the timeout, e.g. while a modal view is open over the ad.
	 */
	public void pauseAutoDialogClosing() {
		handler.removeCallbacks(closeTask);
	}

	/**
	 * Starts the timeout afresh.
	 */
	public void startAutoDialogClosing() {
		// Removing first stops repeated starts from stacking. Each call restarts the full timeout:
		// with 5000 ms, a restart after 3 s closes 5 s after the restart.
		handler.removeCallbacks(closeTask);
		if (timeOut > 0) {
			handler.postDelayed(closeTask, timeOut);
		}
	}

	public void forceStopSpalshDialog() {
		closeSplash();
	}

	@Override
	public void onBackPressed() {
		// The back key goes through closeSplash rather than a plain cancel, so the listener hears
		// it.
		closeSplash();
	}

	private void closeSplash() {
		// isClosed is never cleared, so the listener hears each closing pair at most once. A
		// timeout after the close button, or a back key after a force stop, does nothing.
		if (isClosed) {
			return;
		}
		isClosed = true;
		handler.removeCallbacks(closeTask);
		if (splashListener != null) {
			splashListener.onSplashClosing();
		}
		dismiss();
		if (splashListener != null) {
			splashListener.onSplashClosed();
		}
	}
}
