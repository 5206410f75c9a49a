package com.bellemex.internal.mraid;

import com.bellemex.internal.entity.WSMraid;

/**
 * The parsed resize properties of an MRAID ad, in device pixels. Properties the ad left out get
 * defaults: 0 for sizes and offsets, "top-right" for the close position, false for off screen.
 */
class ResizedMraidProperties {

	final int width;
	final int height;
	final String closePosition;
	final int offsetX;
	final int offsetY;
	final boolean offScreen;

	/**
	 * Boxed arguments let a missing property arrive as null and get its default.
	 */
	ResizedMraidProperties(Integer width, Integer height, String closePosition, Integer offsetX, Integer offsetY, Boolean offScreen) {
		this.width = width != null ? width : 0;
		this.height = height != null ? height : 0;
		this.closePosition = closePosition != null ? closePosition
				: WSMraid.getResizeCustomClosePositionName(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT);
		this.offsetX = offsetX != null ? offsetX : 0;
		this.offsetY = offsetY != null ? offsetY : 0;
		this.offScreen = offScreen != null ? offScreen : false;
	}

	/**
	 * Boxed from the final int, so never null, even when the ad gave no width.
	 */
	Integer getWidth() {
		return width;
	}

	Integer getHeight() {
		return height;
	}

}
