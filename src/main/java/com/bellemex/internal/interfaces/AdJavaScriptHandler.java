package com.bellemex.internal.interfaces;

/**
 * The page's "ad" object: the ad code's legacy SDK markers (Expand, Collapse, Close, Audio and
 * Video) are rewritten into calls of these methods. All arguments come from the page as strings.
 */
public interface AdJavaScriptHandler {

	public void expandJS();

	public void collapseJS();

	public void closeJS();

	/**
	 * Flags and sizes arrive as text, so implementations have to parse them and cope with values
	 * that won't parse.
	 */
	public void playVideoJS(String src, String videoName, String isClosable, String isMaximized, String width, String height);

	public void playAudioJS(String src, String audioName);

	public void pauseAudioJS(String src);

}
