/*
 * Lists the player states, each carrying the lowercase name that toString returns; for example,
 * PLAYING prints as playing.
 */
package com.bellemex.internal.views.avrpc;

public enum PlayerState{
	WAITING("waiting"),
	BUFFERING("buffering"),
	PLAYING("playing"),
	PAUSED("paused"),
	SEEKING("seeking"),
	FINISHED("finished"),
	CLOSED("closed"),
	STOPPED("stopped"),
	PREPARED("prepared"),
	ERROR("error");

	private String stringValue;
	private PlayerState(String toString) {
		stringValue = toString;
	}
	
	@Override
	public String toString() {
		return stringValue;
	}
}
