package com.evvario.mraid.adview;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

/**
 * Waits the given number of seconds on its own thread, then posts a task to the handler that hides
 * the close button. If the handler is null, it does nothing.
 */
public class CloseVisibilityTimer extends Thread {

	final private Button button; 
	private Handler handler;
	private Integer autoCloseInterstitialTime;
	
	public CloseVisibilityTimer(Handler handler, Integer autoCloseTime, final Button closeButtonControl) {
		this.handler = handler;
		this.autoCloseInterstitialTime = autoCloseTime;
		this.button = closeButtonControl;
	}
	 
	@Override
	public void run() {
		if(handler != null) {
			try {
				// Seconds become milliseconds; an interrupt or other exception ends the wait
				// early, and the button is still hidden.
				Thread.sleep(autoCloseInterstitialTime * 1000);
			} catch( Exception ex ) {
				
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					button.setVisibility(View.INVISIBLE);					
				}
			}); 
		}
	}
}
