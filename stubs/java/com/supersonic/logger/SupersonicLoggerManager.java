/* Stand-in for the Supersonic mediation SDK SupersonicLoggerManager (the real SDK can't be had here). */
package com.supersonic.logger;

/** Holds the SDK's one logger. */
public class SupersonicLoggerManager {

	private static final SupersonicLogger logger = new SupersonicLogger();

	public static SupersonicLogger getLogger() {
		return logger;
	}
}
