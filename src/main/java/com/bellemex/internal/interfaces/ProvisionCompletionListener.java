package com.bellemex.internal.interfaces;

/**
 * Told when a provisioning request has completed.
 */
public interface ProvisionCompletionListener {

	/**
	 * Reports completion only, not whether provisioning succeeded.
	 */
	public void onProvisionComplete();

}
