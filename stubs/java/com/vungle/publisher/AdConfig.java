/* Stand-in for the Vungle Publisher SDK 3.x AdConfig (the real SDK can't be had here). */
package com.vungle.publisher;

/** How an ad plays: with sound or not, and whether it is rewarded, for which user. */
public class AdConfig {

	boolean soundEnabled = true;
	boolean incentivized;
	String incentivizedUserId;

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public void setIncentivized(boolean incentivized) {
		this.incentivized = incentivized;
	}

	public void setIncentivizedUserId(String incentivizedUserId) {
		this.incentivizedUserId = incentivizedUserId;
	}
}
