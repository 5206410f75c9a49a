/*
 * A horizontally scrolling bar on a translucent dark background that, when given a URL through a
 * layout attribute, posts to it in the background and fills a row with one tile per element of the
 * JSON array it returns. Each element's name, image and url fields go to an AppBarApp tile, whose
 * width is then set to 100 density-independent pixels. The row container is final so the
 * completion callback can add tiles to it.
 */
package com.zallavio.qiiwidb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBar extends RelativeLayout {
	
    /**
     * Stays null when built from code or when the attribute is absent, and addControls then skips
     * the request.
     */
    private String url;
    
    public static final String LOCAL_NS = "http://schemas.polites.com/android";

    
	public AppBar(Context context) {
		super(context);
		addControls();
	}
	
	/**
	 * The URL is read only here; a bar built with the one-argument constructor fetches no apps.
	 */
	public AppBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// get properties
		url = attrs.getAttributeValue(LOCAL_NS, "app_bar_url");
		
		// Must run after url is read, because addControls checks it to decide whether to fetch.
		addControls();
	}

	private void addControls() {
		// add padding
		setPadding(0, 10, 0, 10);
		
		// set background
		setBackgroundColor(0x99000000);
		
		// create horizontal scrollview
    	HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
    	addView(scrollView);
    	final LinearLayout scrollViewContainer = new LinearLayout(getContext());
    	scrollViewContainer.setOrientation(LinearLayout.HORIZONTAL);
    	scrollView.addView(scrollViewContainer);
    	
    	// fetch apps
    	if (this.url == null) {
    		// Without a URL the bar remains an empty scrollable row.
    		return;
    	}
    	PostURL url = new PostURL();
    	url.Url = this.url;
    	// An empty list, so the post carries no form fields.
    	url.Params = new ArrayList<>();
    	HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

			@Override
			public void onTaskComplete(String result, String url) {
				try {
					JSONArray resultJson = new JSONArray(result);
					// A reply that is not an array, or an element missing a field, throws into the
					// catch and ends the loop, leaving earlier tiles in place.
					for(int i=0; i<resultJson.length(); i++) {
						JSONObject thisApp = resultJson.getJSONObject(i);
						
				    	// create apps
				    	AppBarApp app = new AppBarApp(AppBar.this.getContext());
				    	// Adding first makes the container supply LinearLayout.LayoutParams, which
				    	// the cast below relies on.
				    	scrollViewContainer.addView(app);
				    	app.setAppName(thisApp.getString("name"));
				    	app.setAppImageUrl(thisApp.getString("image"));
				    	app.setAppUrl(thisApp.getString("url"));
						
				    	float scale = getResources().getDisplayMetrics().density;
				    	LinearLayout.LayoutParams appLP = (LinearLayout.LayoutParams)app.getLayoutParams();
				    	// At density 2.0 the tile is 200 pixels wide.
				    	appLP.width = (int) (100f * scale);
				    	app.setLayoutParams(appLP);
					}
				}
				catch (Exception ex) {
					
				}
			}
    		
    	});
    	fetchTask.execute(new PostURL[] {url});
	}
}
