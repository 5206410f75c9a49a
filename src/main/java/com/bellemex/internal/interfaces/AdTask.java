/*
 * Single-method callback that performs some action on a given ad.
 */
package com.bellemex.internal.interfaces;

import com.bellemex.AdInfo;

public interface AdTask {

	public void execute(AdInfo adInfo);
	
}
