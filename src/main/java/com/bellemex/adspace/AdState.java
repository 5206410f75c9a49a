/*
 * Holds three plain constants, UNDEFINED, RESUMED and PAUSED, with no fields or behaviour.
 */
package com.bellemex.adspace;

public enum AdState {
	UNDEFINED,
	RESUMED,
	PAUSED
}
