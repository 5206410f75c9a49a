/*
 * Mutable holder for one ad response: status and type, ids, error details, timing and refresh
 * values, animations, layout, content and flags such as MRAID. Every field has a plain getter and
 * setter with no checks, so any field left unset keeps its Java default: null for objects and
 * strings, 0 for numbers, false for flags.
 */
package com.bellemex.internal.entity;

import com.bellemex.AdInfo;

public class AdRootObject {
	private com.bellemex.AdInfo.AdStatus status;
	private com.bellemex.AdInfo.AdType type;
	private String adId;
	private String reqId;
	private String code;
	private String errorText;
	/**
	 * updateFrequency is an int, while locationCacheUpdateFrequency is kept as an unparsed String,
	 * so callers must convert the latter themselves.
	 */
	private int updateFrequency;
	private String locationCacheUpdateFrequency;
	private int showTime;
	private long passiveTimeMs;
	private boolean vibration;
	private AdInfo.AdAnimationType inAnimation;
	private AdInfo.AdAnimationType outAnimation;
	private AdLayoutObject adLayoutObject;
	private String contentType;
	/**
	 * contentObject has no default, so getContentObject returns null until setContentObject is
	 * called; check it before calling hasAudio or hasVideo on it.
	 */
	private AdContentObject contentObject;
	private boolean transparent;
	private boolean clickToContinue;
	/**
	 * The fade flags, isMraid and speechKitInfo are initialised explicitly, but to the same values
	 * Java would assign anyway.
	 */
	private boolean shouldFadeInAnimation = false;
	private boolean shouldFadeOutAnimation = false;
	private boolean isMraid = false;
	private SpeechKitInfo speechKitInfo = null;
	
	public AdRootObject() {
		
	}

	public com.bellemex.AdInfo.AdStatus getStatus() {
		return status;
	}

	public void setStatus(com.bellemex.AdInfo.AdStatus status) {
		this.status = status;
	}

	public com.bellemex.AdInfo.AdType getType() {
		return type;
	}

	public void setType(com.bellemex.AdInfo.AdType type) {
		this.type = type;
	}

	/**
	 * The request id lives in the field reqId; getRequestId and setRequestId are its only
	 * accessors.
	 */
	public String getRequestId() {
		return reqId;
	}

	public void setRequestId(String requestId) {
		this.reqId = requestId;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public int getUpdateFrequency() {
		return updateFrequency;
	}

	public void setUpdateFrequency(int updateFrequency) {
		this.updateFrequency = updateFrequency;
	}
	
	public String getLocationCacheUpdateFrequency() {
		return locationCacheUpdateFrequency;
	}

	public void setLocationCacheUpdateFrequency(String locationCacheUpdateFrequency) {
		this.locationCacheUpdateFrequency = locationCacheUpdateFrequency;
	}

	public int getShowTime() {
		return showTime;
	}

	public void setShowTime(int time) {
		this.showTime = time;
	}


	public long getPassiveTimeMs() {
		return passiveTimeMs;
	}

	public void setPassiveTimeMs(long passiveTimeMs) {
		this.passiveTimeMs = passiveTimeMs;
	}

	/**
	 * Boolean getters here mix styles: getVibration, getTransparent and getClickToContinue use
	 * get, while shouldFadeIn, shouldFadeOut and isMraidAd do not, so search by field name when
	 * renaming.
	 */
	public boolean getVibration() {
		return vibration;
	}

	public void setVibration(boolean vibration) {
		this.vibration = vibration;
	}

	public com.bellemex.AdInfo.AdAnimationType getInAnimation() {
		return inAnimation;
	}

	public void setInAnimation(com.bellemex.AdInfo.AdAnimationType inAnimation) {
		this.inAnimation = inAnimation;
	}

	public com.bellemex.AdInfo.AdAnimationType getOutAnimation() {
		return outAnimation;
	}

	public void setOutAnimation(com.bellemex.AdInfo.AdAnimationType outAnimation) {
		this.outAnimation = outAnimation;
	}

	public AdLayoutObject getAdLayoutObject() {
		return adLayoutObject;
	}

	public void setAdLayoutObject(AdLayoutObject adLayoutObject) {
		this.adLayoutObject = adLayoutObject;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public AdContentObject getContentObject() {
		return contentObject;
	}

	public void setContentObject(AdContentObject contentObject) {
		this.contentObject = contentObject;
	}

	public boolean getTransparent() {
		return this.transparent;
	}
	
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}
	
	public boolean getClickToContinue() {
		return this.clickToContinue;
	}
	
	/**
	 * The parameter is named onClick but sets clickToContinue.
	 */
	public void setClickToContinue(boolean onClick) {
		this.clickToContinue = onClick;
	}

	/**
	 * Returns only the flag stored by setShouldFadeInAnimation; no other field is consulted.
	 */
	public boolean shouldFadeIn() {
		return this.shouldFadeInAnimation;
	}
	
	public void setShouldFadeInAnimation(boolean shouldFadeIn) {
		this.shouldFadeInAnimation = shouldFadeIn;
	}
	
	public boolean shouldFadeOut() {
		return this.shouldFadeOutAnimation;
	}

	public void setShouldFadeOutAnimation(boolean shouldFadeOut) {
		this.shouldFadeOutAnimation = shouldFadeOut;
	}

	/**
	 * returns if the requested ad is a mraid ad or not
	 */
	public boolean isMraidAd() {
		return this.isMraid;
	}

	public void setMraidAd(boolean isMraid) {
		this.isMraid = isMraid;
	}
	
	/**
	 * A null argument is accepted and restores the initial state.
	 */
	public void setSpeechKitInfo(SpeechKitInfo info){
		speechKitInfo=info;
	}
	
	public SpeechKitInfo getSpeechKitInfo(){
		return speechKitInfo;
	}
}
