/*
 * Callbacks from a speech recognition session: recording start and end, state and audio-level
 * changes, recognized text or an error, and confirmation that custom words were added or removed.
 */
package com.bellemex.internal.interfaces;

import com.nuance.nmdp.speechkit.SpeechError;

public interface WSNuanceVoiceListener {

	public void onRecordingBegin();

	public void onRecordingDone();
	
    public void onVoiceStateChanged(String state);

    public void onAudioLevelChange(float audioLevel);

    public void onBackgroundAudioLevel(float audioLevel);
	
	public void onResults(String results);

	public void onError(SpeechError error);
	
	public void onCustomWordsAdded();
	
	public void onCustomWordsRemoved() ;
	
}
