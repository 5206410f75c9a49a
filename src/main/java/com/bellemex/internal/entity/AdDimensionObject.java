/*
 * Mutable holder for an ad's width, height and scaling factor in two states, default and expanded,
 * each read and written through its own getter and setter pair; all six values are ints and stay 0
 * until set.
 */
package com.bellemex.internal.entity;

public class AdDimensionObject {

	/**
	 * These indexes are not read anywhere in this class; they only name positions 0, 1 and 2 for
	 * width, height and scale for code that uses them.
	 */
	public static final int WIDTH_INDEX = 0;
	public static final int HEIGHT_INDEX = 1;
	public static final int SCALE_INDEX = 2;

	private int expandedAdHeight;
	private int defaultAdHeight;
	private int expandedAdWidth;
	private int defaultAdWidth;

	/**
	 * Scaling factors are whole numbers, so a fractional scale cannot be stored here.
	 */
	private int defaultScalingFactor;
	private int expandedScalingFactor;

	public AdDimensionObject() {
	}

	public int getDefaultAdWidth() {
		return defaultAdWidth;
	}

	public void setDefaultAdWidth(int defaultAdWidth) {
		this.defaultAdWidth = defaultAdWidth;
	}

	public int getDefaultAdHeight() {
		return defaultAdHeight;
	}

	public void setDefaultAdHeight(int defaultAdHeight) {
		this.defaultAdHeight = defaultAdHeight;
	}

	public int getExpandedAdHeight() {
		return expandedAdHeight;
	}

	public void setExpandedAdHeight(int expandedAdHeight) {
		this.expandedAdHeight = expandedAdHeight;
	}

	public int getExpandedAdWidth() {
		return expandedAdWidth;
	}

	public void setExpandedAdWidth(int expandedAdWidth) {
		this.expandedAdWidth = expandedAdWidth;
	}

	public int getDefaultScalingFactor() {
		return defaultScalingFactor;
	}

	public void setDefaultScalingFactor(int adScalingFactor) {
		this.defaultScalingFactor = adScalingFactor;
	}

	public int getExpandedScalingFactor() {
		return expandedScalingFactor;
	}

	public void setExpandedScalingFactor(int adScalingFactor) {
		this.expandedScalingFactor = adScalingFactor;
	}
}
