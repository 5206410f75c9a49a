/* Stand-in for the AdColony Android SDK 2.x AdColonyV4VCReward (the real SDK can't be had here). */
package com.jirbo.adcolony;

/** The outcome of a rewarded video. */
public class AdColonyV4VCReward {

	private final boolean success;
	private final int amount;

	AdColonyV4VCReward(boolean success, int amount) {
		this.success = success;
		this.amount = amount;
	}

	public boolean success() {
		return success;
	}

	public int amount() {
		return amount;
	}
}
