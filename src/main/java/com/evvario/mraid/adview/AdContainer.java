/*
 * Wraps an ad view and a close-button layout in one relative layout, adding the ad first so the
 * button is drawn on top. The close button is stretched to the ad's layout size, and a gravity
 * chosen from an MRAID position string places its contents inside that area. Each changed layout
 * reapplies the size and gravity and schedules another layout pass.
 */
package com.evvario.mraid.adview;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdContainer extends RelativeLayout {
        
        private RelativeLayout closeButton;
        private AdView adView;
        /**
         * Top-right until the constructor applies closePos.
         */
        private int closeButtonPosition=Gravity.TOP|Gravity.RIGHT;
	    /**
	     * Created in the constructor, so posted work runs on the looper of the thread that built
	     * the container.
	     */
	    private final Handler mHandler;

        public AdContainer(Context context, AdView adView, 
        		RelativeLayout closeButton, String closePos) {
    	
            super(context);  
    		
            this.adView = adView;
            addView(adView);
        
            this.closeButton = closeButton;
            addView(this.closeButton);
            
            // closePos must not be null, because the position check calls equalsIgnoreCase on it.
            setMRaidCloseButtonPosition(closePos);
            mHandler = new Handler();      
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed)
            {
            	//update the close button location relative to the new ad size.
                ViewGroup.LayoutParams layParams = closeButton.getLayoutParams();
                // Copies the ad's requested width and height, which may be the MATCH_PARENT or
                // WRAP_CONTENT constants rather than pixel sizes.
                layParams.width = adView.getLayoutParams().width;
                layParams.height=adView.getLayoutParams().height;
                closeButton.setLayoutParams(layParams);
                closeButton.setGravity(closeButtonPosition);
                Log.d("MRAID", "Ad Container changed redoing layout");
			    // Posted rather than called directly, so the new close-button params take effect
			    // in a later layout pass instead of inside this one.
			    mHandler.post(new Runnable() {
			        @Override 
			        public void run() {
			        	AdContainer.this.requestLayout();
			        }
			    });               
            }
            super.onLayout(changed, l, t, r, b);
        }
       
        public void setMRaidCloseButtonPosition(String position)
        {
        	Log.d("MRAID", "Positioning close button to: " + position);
			// Matching ignores case, and any string other than these seven leaves the previous
			// gravity in place.
			if (position.equalsIgnoreCase("top-right"))
				closeButtonPosition = Gravity.TOP|Gravity.RIGHT;
			else if (position.equalsIgnoreCase("top-left"))
				closeButtonPosition = Gravity.TOP|Gravity.LEFT;
			else if (position.equalsIgnoreCase("bottom-left"))
				closeButtonPosition = Gravity.BOTTOM|Gravity.LEFT;
			else if (position.equalsIgnoreCase("bottom-right"))
				closeButtonPosition = Gravity.BOTTOM|Gravity.RIGHT;
			else if (position.equalsIgnoreCase("center"))
				closeButtonPosition = Gravity.CENTER;
			else if (position.equalsIgnoreCase("bottom-center"))
				closeButtonPosition = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			else if (position.equalsIgnoreCase("top-center"))
				closeButtonPosition = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			// Applied at once, so a position change made after layout shows without waiting for
			// onLayout.
			closeButton.setGravity(closeButtonPosition);
        }
        
}
