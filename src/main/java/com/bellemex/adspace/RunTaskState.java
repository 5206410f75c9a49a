/*
 * Holds two plain constants, READY and IN_PROGRESS, with no fields or behaviour.
 */
package com.bellemex.adspace;

public enum RunTaskState {
	READY, IN_PROGRESS
}
