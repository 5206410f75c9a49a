/* Stand-in for the Nuance SpeechKit Android SDK 1.x Recognition, the results of a recording, best first (the real SDK can't be had here). */
package com.nuance.nmdp.speechkit;

public interface Recognition {

	public interface Result {
		String getText();
	}

	int getResultCount();

	Result getResult(int index);
}
