/*
 * Connects the AdColony SDK's rewarded-video callbacks to a RewardedVideoManagerListener, and
 * tracks whether an ad is available and how many videos this session has shown against a
 * per-session cap. init stores the activity and user and resets the counters from AdColonyConfig.
 * It then uses the UI thread to apply the provider settings, configure AdColony and register this
 * object as the reward and availability listener. The AdColony callbacks update mIsAdAvailable and
 * pass availability, start, close and reward events to the manager given through
 * setRewardedVideoListener.
 */
package com.supersonic.adapters;

import android.app.Activity;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.supersonic.AbstractAdapter;
import com.supersonic.logger.SupersonicLogger;
import com.supersonic.logger.SupersonicLoggerManager;
import com.supersonic.sdk.RewardedVideoAdapterApi;
import com.supersonic.sdk.RewardedVideoManagerListener;

import java.util.Iterator;

import org.json.JSONObject;

public class AdColonyAdapter extends AbstractAdapter implements RewardedVideoAdapterApi, AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {

	 private String 		 	TAG = AdColonyAdapter.class.getSimpleName();
	 private static Activity 	mActivity;
	 private static AdColonyAdapter mInstance = null;
	 private RewardedVideoManagerListener mRewardedVideoManager;
	 private String 			mUserId;
	 /**
	  * Last known availability. AdColony callbacks set it, and it is cleared once the session cap
	  * is reached; isRewardedVideoAvailable returns it.
	  */
	 private boolean 		mIsAdAvailable;
	 /**
	  * Session cap from AdColonyConfig.getMaxVideos, which gives 1000 when no value is configured.
	  */
	 private int 			mMaxVideosPerSession;
	 /**
	  * Counts the videos shown since the last init; showRewardedVideo increments it.
	  */
	 private int 			mCurrentVideosPresented;

	 private AdColonyAdapter(String providerName, String providerUrl) {
		 super(providerName, providerUrl);
	 }
	 
	 /**
	  * The adapter is created on the first call only; later calls ignore their arguments and
	  * return the same stored object.
	  */
	 public static AdColonyAdapter getInstance(String providerName, String providerUrl) {
	        if (mInstance == null) {
	        	mInstance = new AdColonyAdapter(providerName, providerUrl);
	        }
	        return mInstance;
	  }	    

	 /* (non-Javadoc)
	  * @see com.jirbo.adcolony.AdColonyAdListener#onAdColonyAdAttemptFinished(com.jirbo.adcolony.AdColonyAd)
	  */
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
	    // The branches are tested in order, so a shown or canceled ad reports a close before
	    // noFill or readiness is checked. These first three branches dereference
	    // mRewardedVideoManager without a null check, so setRewardedVideoListener must run before
	    // AdColony calls back.
	    if ( ad.shown() ){
	    	mRewardedVideoManager.onAdClosed(AdColonyAdapter.this);
	    }
	    else if ( ad.canceled() ){
	    	mRewardedVideoManager.onAdClosed(AdColonyAdapter.this);
	    }
	    else if ( ad.noFill() ){
	    	mIsAdAvailable = false;
	    	mRewardedVideoManager.onVideoAvailabilityChanged(false, AdColonyAdapter.this );
	    }
	    else if (ad.isReady() && mCurrentVideosPresented < mMaxVideosPerSession){
	        mIsAdAvailable = true;
	        if (mRewardedVideoManager != null) {
	        	setRVInitStatus(true);
	        	mRewardedVideoManager.onRewardedVideoInitSuccess(AdColonyAdapter.this);
	        	 mRewardedVideoManager.onVideoAvailabilityChanged(true, AdColonyAdapter.this );
	   		}
	    }
	    else if (!ad.isReady()) {
	    	 Log.i(TAG, "NotReady");
	    }
	    else if ( ad.skipped() ){
	    	//User came back to the app too early before video played
		    Log.i(TAG, "Skipped");
		}
	}
	

	/* (non-Javadoc)
	 * @see com.jirbo.adcolony.AdColonyAdListener#onAdColonyAdStarted(com.jirbo.adcolony.AdColonyAd)
	 */
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		if (mRewardedVideoManager != null) {
			mRewardedVideoManager.onVideoStart(AdColonyAdapter.this);
		}
	}


	/* (non-Javadoc)
	 * @see com.jirbo.adcolony.AdColonyAdAvailabilityListener#onAdColonyAdAvailabilityChange(boolean, java.lang.String)
	 */
	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {		
		
		 // A Throwable here is logged, and the notification below still runs with whatever
		 // mIsAdAvailable holds.
		 try {
			   // For example, with a cap of 2 and 2 videos already shown, an available=true notice
			   // still leaves mIsAdAvailable false, and the manager hears false.
			   if(available && mCurrentVideosPresented < mMaxVideosPerSession) { 
				mIsAdAvailable = true;
				setRVInitStatus(true);
			}else{
			   mIsAdAvailable = false;
			   } 
			} catch (Throwable e) {
				SupersonicLoggerManager.getLogger().logException(SupersonicLogger.SupersonicTag.ADAPTER_CALLBACK, getProviderName()+":"+"onAdColonyAdAvailabilityChange()", e);
			}
		   //notify the supersonic manager
	    	if (mRewardedVideoManager != null) {
	    		if (mIsAdAvailable){ 
	    			mRewardedVideoManager.onRewardedVideoInitSuccess(AdColonyAdapter.this);
	    			mRewardedVideoManager.onVideoAvailabilityChanged(true, AdColonyAdapter.this);
	    		}else{
	    			mRewardedVideoManager.onVideoAvailabilityChanged(false, AdColonyAdapter.this);
	    		}  
	    	}
	}

	/* (non-Javadoc)
	 * @see com.jirbo.adcolony.AdColonyV4VCListener#onAdColonyV4VCReward(com.jirbo.adcolony.AdColonyV4VCReward)
	 */
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		// This flag is set only when the reward succeeded and a manager exists, so the amount is
		// forwarded only in that case.
		boolean isRewardOE = false;

	    try {
	    	if (reward.success() && mRewardedVideoManager != null) {
	    		isRewardOE = true;
	    	}
		} catch (Throwable e) {
			SupersonicLoggerManager.getLogger().logException(SupersonicLogger.SupersonicTag.ADAPTER_CALLBACK, getProviderName()+":"+"onAdColonyV4VCReward()", e);
		}
	    //notify the supersonic manager
		if (isRewardOE) {
			mRewardedVideoManager.onAdRewarded(reward.amount(), AdColonyAdapter.this);
    	}
	}
	
	/**
	 * Passes every key of the provider JSON settings to executeConfigMethod. Any Throwable stops
	 * the loop, and that exception is logged.
	 */
	private void setAdapterConfigurations() {
		try {
		JSONObject configObj = AdColonyConfig.getConfigObj().getJsonSettings();
		Iterator<String> iter = configObj.keys();
		    while (iter.hasNext()) {
		        String key = iter.next();
		        Object v = configObj.get(key);
		        executeConfigMethod(key, v.toString());
		    }
		    } catch (Throwable e) {
		    	SupersonicLoggerManager.getLogger().logException(SupersonicLogger.SupersonicTag.NATIVE, getProviderName()+":"+"setAdapterConfigurations()", e);
		    }
	}
	
	
	//Applies a single provider setting to the AdColony SDK
	private void executeConfigMethod(String key, String value) {
		
		// Keys match without regard to case, and every key other than deviceId and customId is
		// ignored. The value argument is not used here; the id is read again from AdColonyConfig.
		if (key.equalsIgnoreCase(AdColonyConfig.DEVICE_ID)){
			log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName()+":"+"setDeviceID("+AdColonyConfig.getConfigObj().getDeviceId()+")",1);
			AdColony.setDeviceID(AdColonyConfig.getConfigObj().getDeviceId());
		}	
		else if (key.equalsIgnoreCase(AdColonyConfig.CUSTOM_ID)){
			log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName()+":"+"setCustomID("+AdColonyConfig.getConfigObj().getCustomId()+")",1);
			AdColony.setCustomID(AdColonyConfig.getConfigObj().getCustomId());
		}
		
	}
	
	@Override
	public void init(Activity activity, String userId) {
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName()+":"+"init(Activity:"+activity.getClass().getSimpleName()+" , " +
				"userID:"+ userId+", " +
				"clientOptions:"+ AdColonyConfig.getConfigObj().getClientOptions() +" , " +
				"appId:"+ AdColonyConfig.getConfigObj().getAppId() +", "   +  
				"ZoneIds:" + AdColonyConfig.getConfigObj().getZoneIds() + ")",1);

		// Every init starts a new session: the counter goes back to zero and availability stays
		// false until AdColony calls back.
		mActivity = activity;
		mUserId = userId;
		mIsAdAvailable = false;
		mMaxVideosPerSession = AdColonyConfig.getConfigObj().getMaxVideos();
		mCurrentVideosPresented = 0;
			
		// The provider settings are applied before AdColony.configure, so the device and custom
		// ids are set before the SDK starts.
		mActivity.runOnUiThread(new Runnable() {
		    public void run() {
				setAdapterConfigurations();
				//INIT AdColony Call
				AdColony.configure(mActivity, AdColonyConfig.getConfigObj().getClientOptions(),
											  AdColonyConfig.getConfigObj().getAppId(), 
											  AdColonyConfig.getConfigObj().getZoneIds());	
				AdColony.addV4VCListener(AdColonyAdapter.this);	
				AdColony.addAdAvailabilityListener(AdColonyAdapter.this);
		    }
		});
	}
	
	@Override
	public void release(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName()+":"+"onResume(Activity:"+activity.getClass().getSimpleName()+")",1);
		AdColony.resume(activity);
	}

	@Override
	public void onPause(Activity activity) {
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName()+":"+"onPause(Activity:"+activity.getClass().getSimpleName()+")",1);
		AdColony.pause();
	}

	
	@Override
	public void showRewardedVideo() {
		String zoneId = AdColonyConfig.getConfigObj().getZoneId();
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName()+":"+"showRewardedVideo(zoneId:"+zoneId+")",1);
		
		AdColonyV4VCAd ad; 
		
		// An empty zone id creates an ad for AdColony's default zone; otherwise the configured
		// zone id is passed.
		if (zoneId.equals(""))          ad = new AdColonyV4VCAd().withListener(this);
		else 							ad = new AdColonyV4VCAd(AdColonyConfig.getConfigObj().getZoneId()).withListener(this);
		
		if (ad.isReady()) 
		{
			// The count rises before show. For example, with a cap of 1, the first show makes the
			// count 1, and the manager is told that no more videos are available.
			mCurrentVideosPresented++;
			ad.show();
			if (mCurrentVideosPresented >= mMaxVideosPerSession) {
				mIsAdAvailable = false;
				mRewardedVideoManager.onVideoAvailabilityChanged(false, AdColonyAdapter.this);
			}
		}
		else
		{
		    // No ad is ready
			Log.i(TAG, "AdIsNotReady");  
		}   
	}

	
	@Override
	public synchronized boolean isRewardedVideoAvailable() {
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName()+":"+"isRewardedVideoAvailable():"+mIsAdAvailable, 1);
		return mIsAdAvailable;
   }


	@Override
	public void setRewardedVideoListener(RewardedVideoManagerListener manager) {
		mRewardedVideoManager = manager;	
	}
	
}
