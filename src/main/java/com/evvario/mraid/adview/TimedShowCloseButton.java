/*
 * Sleeps the given number of seconds on its own thread, then posts to the handler so the button is
 * made visible on the handler's thread.
 */
package com.evvario.mraid.adview;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

/**
 * Background thread that shows the button after a delay given in seconds.
 */
public class TimedShowCloseButton extends Thread {

	final private Button button;
	private Handler handler;
	private Integer seconds;

	public TimedShowCloseButton(Handler handler, Button closeButtonControl, Integer seconds) {
		this.handler = handler;
		this.button = closeButtonControl;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(seconds * 1000);
		} catch( InterruptedException ex ) {
		}

		// An interrupted sleep still reaches this post, so an interrupt shows the button early.
		handler.post(new Runnable() {
			@Override
			public void run() {
				button.setVisibility(View.VISIBLE);
			}
		});
	}
}
