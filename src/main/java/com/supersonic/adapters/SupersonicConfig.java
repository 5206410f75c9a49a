package com.supersonic.adapters;

import android.util.Log;

import com.supersonic.config.ConfigFile;
import com.supersonic.utils.SupersonicUtils;

import org.json.JSONObject;

public class SupersonicConfig {

    private final String TAG = SupersonicConfig.class.getSimpleName();

//	ALL GLOBAL VALUES THAT THE PROVIDER WILL NEED
    private static SupersonicConfig mInstance;
    /**
     * Every value is kept as a string under one of the keys below. The numeric setters store
     * String.valueOf of their argument, and the numeric getters parse it back.
     */
    private JSONObject mJsonSettings;

	public final static String LANGUAGE = "language";
	public final static String MAX_VIDEO_LENGTH = "maxVideoLength";
	public final static String APPLICATION_USER_GENDER = "applicationUserGender";
	public final static String APPLICATION_USER_CREATION_DATE = "applicationUserCreationDate";
	public final static String CLIENT_SIDE_CALLBACKS = "useClientSideCallbacks";
	public static final String MINIMUM_OFFER_COMMISSION = "minimumOfferCommission";

	public final static String ITEM_COUNT = "itemCount";

	public final static String ITEM_NAME = "itemName";
	private static final String APPLICATION_KEY = "applicationKey";
	private static final String USER_ID = "userId";
	private static final String PRODUCTS = "products";
	public static final String PROVIDER_NAME = "SupersonicAds";
	public static final String APPLICATION_PRIVATE_KEY = "privateKey";
	public static final String APPLICATION_USER_AGE_GROUP = "applicationUserAgeGroup";
	public static final String MAX_VIDEOS_TO_PRESENT = "maxVideos";

	//SIGNATURE PARAMS
	public static final String APPLICATION_USER_CREATION_DATE_SIGNATURE = "applicationUserCreationDateSignature";
	public static final String APPLICATION_USER_AGE_GROUP_SIGNATURE = "applicationUserAgeGroupSignature";
	public static final String TIMESTAMP = "timestamp";
	public static final String ITEM_SIGNATURE = "itemSignature";
	public static final String MINIMUM_OFFER_COMMISSION_SIGNATURE = "minimumOfferCommissionSignature";


	private SupersonicConfig(){
		// Every getter and setter reads or writes this one settings object, so changes made
		// through the setters show in later getters on the same instance.
		mJsonSettings = ConfigFile.getConfigFile().getProviderJsonSettings(PROVIDER_NAME);
	}
	
	/**
	 * Lazy singleton. The method is synchronized so that two threads calling it first cannot each
	 * build an instance with its own settings object.
	 */
	public synchronized static SupersonicConfig getConfigObj() {
		if (mInstance == null) {
			mInstance = new SupersonicConfig();
		}
		return mInstance;
	}
	

	// GETTERS:
	
	/**
	 * Gets the application key
	 * @return String applicationKey
	 */
	public String getApplicationKey() {
        Log.i(TAG, "getApplicationKey()");
		return SupersonicUtils.get(mJsonSettings, APPLICATION_KEY);
	}

	/**
	 * Gets user Id 
	 * @return String userId
	 */


	public String getUserId() {
        // The lookup is done twice, once for the log and once for the return, so the logged value
        // and the returned value are read at different moments.
        Log.i(TAG, "getUserId() " + SupersonicUtils.get(mJsonSettings, USER_ID));
		return SupersonicUtils.get(mJsonSettings, USER_ID);
	}


	/**
	 * Gets userAgeGrup
	 * @return String userAgeGroup
	 */
	public String getUserAgeGroup(){
        Log.i(TAG, "getUserAgeGroup() " + SupersonicUtils.get(mJsonSettings, APPLICATION_USER_AGE_GROUP));
		return SupersonicUtils.get(mJsonSettings, APPLICATION_USER_AGE_GROUP);
	}


	/**
	 * Gets application User Creation Date
	 * @return String applicationUserCreationDate
	 */
	public String getUserCreationDate(){
		Log.i(TAG, "getUserCreationDate() " + SupersonicUtils.get(mJsonSettings, APPLICATION_USER_CREATION_DATE));
		return SupersonicUtils.get(mJsonSettings, APPLICATION_USER_CREATION_DATE);
	}


	/**
	 * Gets whether a Client Side Only Rewards Callbacks should be sent
	 * @return String useClientSideCallbacks
	 */
	public String getClientSideCallbacks(){
        Log.i(TAG, "getClientSideCallbacks() " + SupersonicUtils.get(mJsonSettings, CLIENT_SIDE_CALLBACKS));
		return SupersonicUtils.get(mJsonSettings, CLIENT_SIDE_CALLBACKS);
	}


	/**
	 * Gets Maximum allowed video length
	 * @return String maxVideoLength
	 */
	public String getMaxVideoLength() {
		return SupersonicUtils.get(mJsonSettings, MAX_VIDEO_LENGTH);
	}


	/**
	 * Gets active language
	 * @return String language
	 */
	public String getLanguage() {
		return  SupersonicUtils.get(mJsonSettings, LANGUAGE);	
	}

    /**
     * Gets the maximum videos to present
     * @return int Maximum videos to present
     */
	public int getMaxVideos() {
        int maxVideos = 1000;
        String maxVideosPresent = SupersonicUtils.get(mJsonSettings, MAX_VIDEOS_TO_PRESENT);

        // Only an empty string keeps the default of 1000. Unlike getMinimumCommission and
        // getItemCount, there is no try here, so a stored value such as "abc" throws
        // NumberFormatException to the caller.
        if (!maxVideosPresent.isEmpty())
            maxVideos = Integer.parseInt(maxVideosPresent);

        return maxVideos;
    }


	/**
	 * Gets user Gender
	 * @return String gender
	 */
	public String getUserGender(){
		return	SupersonicUtils.get(mJsonSettings, APPLICATION_USER_GENDER);	
	}


	/**
	 * Gets private Key
	 * @return String private key
	 */
	public String getPrivateKey() {
		return	SupersonicUtils.get(mJsonSettings, APPLICATION_PRIVATE_KEY);	
	}


	/**
	 * Gets the minimum commission that will be accepted
	 * @return double minimumCommission
	 */
	public double getMinimumCommission() {
        double minCom = 0.0;
        // Any text that does not parse as a double, such as "abc", is swallowed and 0.0 is
        // returned, so a bad setting reads the same as no minimum at all.
        try{
            minCom = Double.parseDouble(SupersonicUtils.get(mJsonSettings, MINIMUM_OFFER_COMMISSION));
        }catch (NumberFormatException e){}

        return minCom;
	}

	/**
	 * Gets current item being Rewarded name
	 * @return String item name
	 */
	public String getItemName() {
		return  SupersonicUtils.get(mJsonSettings, ITEM_NAME);	
	}

	/**
	 * Gets number of items to be rewarded
	 * @return int item count
	 */
	public int getItemCount(){
        int itemCount = 1;
        // Text that is not an integer falls back to 1, so one item is rewarded rather than none.
        // "5" gives 5, but "5.0" gives 1.
        try{
            itemCount = Integer.valueOf(SupersonicUtils.get(mJsonSettings, ITEM_COUNT));
        }catch (NumberFormatException e){}

		return itemCount;
	}

	// SETTERS:

	public void setMaxVideos(int maxVideos) {
		// A value of 20 is stored as "20", which getMaxVideos parses back to 20. A negative number
		// is stored as it is.
		SupersonicUtils.put(mJsonSettings, MAX_VIDEOS_TO_PRESENT, String.valueOf(maxVideos));
	}

	/**
	 * Sets the application Key
	 * @param applicationKey
	 */
	public  void setApplicationKey(String applicationKey){
		SupersonicUtils.put(mJsonSettings, APPLICATION_KEY, applicationKey);
	}


	/**
	 * Sets the application User Id
	 * @param applicationUserId
	 */
	public void setUserId(String applicationUserId ){
		SupersonicUtils.put(mJsonSettings, USER_ID, applicationUserId);
	}


	/**
	 * Sets the user's AgeGroup
	 * @param applicationUserAgeGroup
	 */
	public void setUserAgeGroup(int applicationUserAgeGroup){
		// An age group of 3 is stored as "3", and getUserAgeGroup returns it as that string, not
		// as an int.
		String userAgeGroup = String.valueOf(applicationUserAgeGroup);
		SupersonicUtils.put(mJsonSettings, APPLICATION_USER_AGE_GROUP, userAgeGroup);
	}


	/**
	 * Sets maximum video length
	 * @param maxVideoLength
	 */
	public void setMaxVideoLength(int maxVideoLength){
		SupersonicUtils.put(mJsonSettings, MAX_VIDEO_LENGTH, String.valueOf(maxVideoLength));
	}


	/**
	 * Sets application's language
	 * @param language
	 */
	public void setLanguage(String language){
		// Passing null stores the four-letter text "null", because String.valueOf turns a null
		// object into that string.
		SupersonicUtils.put(mJsonSettings, LANGUAGE, String.valueOf(language));
	}


	/**
	 * Sets the user's creation date; the signature is not stored
	 * @param applicationUserCreationDate
	 */
	public void setApplicationUserCreationDate(String applicationUserCreationDate, String applicationUserCreationDateSig){
		// Only the date is written. The signature argument is accepted but never stored, so a
		// caller cannot read it back through this class.
		SupersonicUtils.put(mJsonSettings, APPLICATION_USER_CREATION_DATE, applicationUserCreationDate);
	}


	/**
	 * Sets the user's gender
	 * @param gender
	 */
	public void setUserGender(String gender){
		SupersonicUtils.put(mJsonSettings, APPLICATION_USER_GENDER, gender);
	}


	/**
	 * Sets minimum commission acceptable
	 * @param commissionAmount
	 */
	public void setMinimumCommision(double commissionAmount){
		// A value of 0.5 is stored as "0.5", which getMinimumCommission parses back. Integral
		// values keep a trailing ".0", so 2 becomes "2.0".
		SupersonicUtils.put(mJsonSettings, MINIMUM_OFFER_COMMISSION, String.valueOf(commissionAmount));
	}


	/**
	 * Enables client side callbacks; false leaves the setting unchanged
	 * @param getServerSideCallbacks
	 */
	public void setClientSideCallbacks(boolean getServerSideCallbacks){
        // Passing false never writes anything, so once "1" is stored it stays for the life of this
        // instance.
        if (getServerSideCallbacks)
            SupersonicUtils.put(mJsonSettings, CLIENT_SIDE_CALLBACKS, String.valueOf(1));
    }


	/**
	 * Sets the private Key
	 * @param privateKey
	 */
	public void setPrivateKey(String privateKey) {
		SupersonicUtils.put(mJsonSettings, APPLICATION_PRIVATE_KEY, privateKey);
	}


	/**
	 * Sets the items name that are to be rewarded
	 * @param itemName
	 */
	public void setItemName(String itemName) {
        SupersonicUtils.put(mJsonSettings, ITEM_NAME, itemName);
	}


	/**
	 * Sets the count of items to be rewarded
	 * @param itemCount
	 */
	public void setItemCount(int itemCount){
		SupersonicUtils.put(mJsonSettings, ITEM_COUNT, String.valueOf(itemCount));
	}

}
