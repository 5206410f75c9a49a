package com.bellemex.internal.interfaces;

/**
 * Presenting and dismissing events of an ad switch made without animations; animated switches
 * report them from the animations' own listeners instead.
 */
public interface NoneAnimatedAdViewSwitchListener {

	/**
	 * Each pair reports the start of a step, then its end.
	 */
	public void onAdPresenting();

	public void onAdPresented();

	public void onAdDismissing();

	public void onAdDismissed();

}
