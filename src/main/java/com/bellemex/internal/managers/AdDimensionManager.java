/*
 * Callbacks an ad space receives while an ad loads, fails, runs or is prefetched, carrying the ad
 * type, error details, the ad itself or the prefetch status.
 */
package com.bellemex.internal.managers;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.AdInfo.AdType;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;

public class AdDimensionManager {

	private static final int SPLASH_DIALOG_HEIGHT = 480;
	private static final int SPLASH_DIALOG_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 48;
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_EXPAND_HEIGHT = 252;
	private static final int DEFAULT_SCALING_FACTOR = 100;

	private Context adDimensionContext;
	private DeviceInfo deviceInfo;
	private int parentWidth;
	private int parentHeight;

	public AdDimensionManager(Context adDimensionContext, DeviceInfo deviceInfo, int parentWidth, int parentHeight) {
		this.adDimensionContext = adDimensionContext;
		this.deviceInfo = deviceInfo;
		// A width or height of 0 means the container size is not known yet, so the device's
		// content display size is used in its place.
		this.parentWidth = parentWidth == 0 ? deviceInfo.getContentDisplayWidth() : parentWidth;
		this.parentHeight = parentHeight == 0 ? deviceInfo.getContentDisplayHeight() : parentHeight;
	}
	
	public void setAdContainerSize(int width, int height) {
		this.parentWidth = width;
		this.parentHeight = height;
	}

	/**
	 * Returns default and expanded ad dimensions
	 */
	public AdDimensionObject getAdDimension(AdInfo adInfo) {
		AdDimensionObject adDimension = new AdDimensionObject();
		AdType adType = adInfo.getType();

		int[] defaultSize = null;

		// A layout size of 0 falls back to 320x480 for splash ads and 320x48 for all others; for
		// example, a banner with no layout size is sized from 320x48.
		int defaultAdWidth = adInfo.getAdLayoutWidthInPixels() == 0 ? adType == AdType.SPLASH ? SPLASH_DIALOG_WIDTH : DEFAULT_WIDTH
				: adInfo.getAdLayoutWidthInPixels();
		int defaultAdHeight = adInfo.getAdLayoutHeightInPixels() == 0 ? adType == AdType.SPLASH ? SPLASH_DIALOG_HEIGHT
				: DEFAULT_HEIGHT : adInfo.getAdLayoutHeightInPixels();

		defaultSize = getDimensionAndScaling(defaultAdWidth, defaultAdHeight, adType);
		adDimension.setDefaultAdWidth(defaultSize[0]);
		adDimension.setDefaultAdHeight(defaultSize[1]);
		adDimension.setDefaultScalingFactor(defaultSize[2]);

		// Only non-splash ads get an expanded size, built from the same base width and a height of
		// 252; for example, a 320-wide ad in a 640-wide container expands to 640x504 at 200%.
		if (adType != AdType.SPLASH) {
			defaultSize = getDimensionAndScaling(defaultAdWidth, DEFAULT_EXPAND_HEIGHT, adType);
			adDimension.setExpandedAdWidth(defaultSize[0]);
			adDimension.setExpandedAdHeight(defaultSize[1]);
			adDimension.setExpandedScalingFactor(defaultSize[2]);
		}

		return adDimension;

	}

	private int[] getDimensionAndScaling(int adWidth, int adHeight, AdType adType) {
		int[] returnArray;
		if (adType == AdType.SPLASH) {
			// Splash sizing replaces the stored container size with the device size, and later
			// non-splash calls on this manager then use it. The device sizes arrive as strings, so
			// a non-numeric value makes parseInt throw NumberFormatException.
			this.parentWidth = Integer.parseInt(deviceInfo.getDeviceWidth());
			this.parentHeight = Integer.parseInt(deviceInfo.getDeviceHeight());

			int width = Integer.parseInt(deviceInfo.getDeviceWidth());
			int height = Integer.parseInt(deviceInfo.getDeviceHeight());
			// The scaling factor for splash ads is left at 0.
			returnArray = new int[] { width, height, 0 };
		} else {
			returnArray = calculateDimensionAndScaling(adWidth, adHeight);
		}
		return returnArray;
	}

	/**
	 * Returns width, height and scaling factor in percents for proportional
	 * growth of ad set by creative
	 */
	public int[] calculateDimensionAndScaling(int adWidth, int adHeight) {
		int[] dimensionWithScalingFactor = new int[] { 0, 0, 0 };
		// Fits by width alone: the width becomes the container width, the height is scaled by the
		// same ratio and rounded, and the percentage is truncated. For example, a 320x50 ad in a
		// 480-wide container gives scaling 1.5 and returns {480, 75, 150}. adWidth must be
		// non-zero for a meaningful result.
		double scaling = (double) this.parentWidth / adWidth;

		dimensionWithScalingFactor[0] = this.parentWidth;
		dimensionWithScalingFactor[1] = (int) Math.round(adHeight * scaling);
		dimensionWithScalingFactor[2] = (int) (scaling * 100d);

		return dimensionWithScalingFactor;
	}
	
	public static int[] calculateDimensionAndScaling(int adWidth, int adHeight, int parentWidth, int parentHeight) {
		int[] dimensionWithScalingFactor = new int[] { 0, 0, 0 };
		// Fits the ad inside the given box while keeping its aspect ratio. When the box is
		// relatively narrower than the ad, or equal, the width fills the box; otherwise the height
		// does. For example, a 200x100 ad in a 600x600 box returns {600, 300, 300}, and a 100x200
		// ad in the same box returns {300, 600, 300}.
		double displayAspectRatio = (double) parentWidth / parentHeight;
		double adAspectRatio = (double) adWidth / adHeight;
		if (displayAspectRatio <= adAspectRatio) {
			dimensionWithScalingFactor[0] = parentWidth;
			dimensionWithScalingFactor[1] = (int) (parentWidth / adAspectRatio);
			dimensionWithScalingFactor[2] = (int) ((double) parentWidth / adWidth * 100);
		} else {
			dimensionWithScalingFactor[0] = (int) (parentHeight * adAspectRatio);
			dimensionWithScalingFactor[1] = parentHeight;
			dimensionWithScalingFactor[2] = (int) ((double) parentHeight / adHeight * 100);
		}

		return dimensionWithScalingFactor;
	}
}
