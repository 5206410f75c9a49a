/*
 * Shows an expanded ad full screen. It takes the shared expanded frame from AdViewCore, finds the
 * ad view inside it by the ID passed in the launching intent, hands that view this activity and
 * applies its rotation settings. If either the frame or the ad view is missing, it logs an error,
 * shows a toast and finishes.
 */
package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

public class AdActivity extends Activity{
	private AdViewCore adView;
	private Context oldContext=null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewGroup expand = AdViewCore.getExpandedFrame();

    	if(expand!=null && expand.getChildAt(0)!=null)
    	{
    		expand.getChildAt(0).bringToFront();
    	}
    	if (expand!=null)
        {
        	//create a full screen for our expanded ad.
			this.adView = (AdViewCore) expand.findViewById(getIntent().getIntExtra("AdViewID", 1));
        	if (adView != null) {
        		// Passes this activity to the ad view before the frame becomes this activity's
        		// content.
        		adView.switchContext(this);
        	}

    		setContentView(expand);
        } else {
        	errorMessage("Couldn't attach ad parent to expand activity");
        	finish();
        }
	    
        if(adView == null) {
        	errorMessage("Couldn't find ad to expand. Did you forget to set a view ID?");
        	finish();
        } else {
        	//apply rotation requests
        	adView.getDisplayController().executeRotationProperties();
        }
    }
    
    /**
     * The detailed message goes only to the log under the MRAID tag, and the user sees a fixed
     * toast.
     */
    private void errorMessage(String message) {
    	Log.e("MRAID", message);
    	Toast.makeText(this, "Failed to expand ad", Toast.LENGTH_LONG).show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back asks the ad's script to run its own close, and the key event still goes on to
        	// the default handling.
        	adView.injectJavaScript("mraid.close();");
        }
    	return super.onKeyDown(keyCode, event);
    }
    

}
