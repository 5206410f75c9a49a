/* Stand-in for the Supersonic mediation SDK SupersonicFactory (the real SDK can't be had here). */
package com.supersonic.sdk;

/** Hands out the one Supersonic. */
public class SupersonicFactory {

	private static final Supersonic instance = new Supersonic();

	public static Supersonic getInstance() {
		return instance;
	}
}
