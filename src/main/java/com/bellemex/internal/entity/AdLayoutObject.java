/*
 * Carries layout settings for an ad: width, height and shadow values as strings, kept exactly as
 * given with no parsing or checks, plus an auto-scale flag.
 */
package com.bellemex.internal.entity;

public class AdLayoutObject {

	private String width;
	private String height;
	private String shadowColor;
	private String shadowSize;
	/**
	 * Only autoScale can change after construction, since its setter is public while the other
	 * setters are private.
	 */
	private boolean autoScale = false;
	
	public AdLayoutObject(String width, String height, String shadowColor, String shadowSize, boolean autoScale) {
		this.setWidth(width);
		this.setHeight(height);
		this.setShadowColor(shadowColor);
		this.setShadowSize(shadowSize);
		this.setAutoScale(autoScale);
	}
	
	public String getWidth() {
		return width;
	}
	
	private void setWidth(String width) {
		this.width = width;
	}
	
	public String getHeight() {
		return height;
	}
	
	private void setHeight(String height) {
		this.height = height;
	}

	public String getShadowColor() {
		return shadowColor;
	}

	private void setShadowColor(String shadowColor) {
		this.shadowColor = shadowColor;
	}

	public String getShadowSize() {
		return shadowSize;
	}

	private void setShadowSize(String shadowSize) {
		this.shadowSize = shadowSize;
	}
	
	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}
	
	/**
	 * Reports the value set in the constructor or by the most recent setAutoScale call.
	 */
	public boolean isAutoScaleEnabled(){
		return this.autoScale;
	}
}
