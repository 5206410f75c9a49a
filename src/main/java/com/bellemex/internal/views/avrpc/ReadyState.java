/*
 * Four media loading stages, each printed by toString as its number from 1 to 4.
 */
package com.bellemex.internal.views.avrpc;

public enum ReadyState
{
	NOTHING (1),
	METADATA (2),
	SOMETHING (3),
	EVERYTHING (4);
	
	private int intValue;
	private ReadyState(int intValue)
	{
		this.intValue = intValue;
	}
	
	public String toString()
	{
		return intValue + "";
	}

}
