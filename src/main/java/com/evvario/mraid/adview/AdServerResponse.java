/*
 * Plain holders for an ad-server reply: a top-level record with ad text, status, type and a
 * config, where the config carries position, alignment, publisher id, banner size, a size of
 * scale, width and height, and a close type with auto-close time, type and delay. Track pairs a
 * click string with an impression string. Every class is only fields with getters and setters,
 * with no checks or defaults.
 */
package com.evvario.mraid.adview;

public class AdServerResponse {

	/**
	 * Static nested, so it can be created without an AdServerResponse; all fields start null until
	 * set.
	 */
	static class JSONResponseAdServer {
		String ad;
		String status;
		String type;
		AdConfig config;
		public String getAd() {
			return ad;
		}
		public String getStatus() {
			return status;
		}
		public String getType() {
			return type;
		}
		public AdConfig getConfig() {
			return config;
		}
		public void setAd(String ad) {
			this.ad = ad;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public void setType(String type) {
			this.type = type;
		}
		public void setConfig(AdConfig config) {
			this.config = config;
		}
	}

	/**
	 * A non-static inner class, like Track, AdSize and AdCloseType, so creating one directly needs
	 * an enclosing AdServerResponse instance.
	 */
	public class AdConfig {
		String position;
		String alignment;
		AdSize size;
		AdCloseType close;
		String publisherid;
		String bannersize;
		
		public String getPublisherid() {
			return publisherid;
		}
		public void setPublisherid(String publisherid) {
			this.publisherid = publisherid;
		}
		public String getBannersize() {
			return bannersize;
		}
		public void setBannersize(String bannersize) {
			this.bannersize = bannersize;
		}
		public String getPosition() {
			return position;
		}
		public String getAlignment() {
			return alignment;
		}
		public AdSize getSize() {
			return size;
		}
		public AdCloseType getClose() {
			return close;
		}
		public void setPosition(String position) {
			this.position = position;
		}
		public void setAlignment(String alignment) {
			this.alignment = alignment;
		}
		public void setSize(AdSize size) {
			this.size = size;
		}
		public void setClose(AdCloseType close) {
			this.close = close;
		}
	}
	public class Track {
		String click;
		String impression;
		
		public String getImpression() {
			return impression;
		}
		public void setImpression(String impression) {
			this.impression = impression;
		}
		public String getClick() {
			return click;
		}
		public void setClick(String click) {
			this.click = click;
		}
	}
	
	public class AdSize {
		Float scale;
		Float width;
		Float height;
		public Float getScale() {
			return scale;
		}
		public void setScale(Float scale) {
			this.scale = scale;
		}
		public Float getWidth() {
			return width;
		}
		public Float getHeight() {
			return height;
		}
		public void setWidth(Float width) {
			this.width = width;
		}
		public void setHeight(Float height) {
			this.height = height;
		}
	}
	
	/**
	 * Boxed fields stay null when never set, so callers must check before unboxing autoCloseTime
	 * or delay.
	 */
	public class AdCloseType {
		Long autoCloseTime;
		String type;
		Float delay;
		
		public Long getAutoCloseTime() {
			return autoCloseTime;
		}
		public void setAutoCloseTime(Long autoCloseTime) {
			this.autoCloseTime = autoCloseTime;
		}
		public String getType() {
			return type;
		}
		public Float getDelay() {
			return delay;
		}
		public void setType(String type) {
			this.type = type;
		}
		public void setDelay(Float delay) {
			this.delay = delay;
		}
		
	}
}
