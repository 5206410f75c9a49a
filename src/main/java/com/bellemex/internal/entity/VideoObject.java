/*
 * Describes one video item: source, size as strings, flags for full screen, closable and
 * auto-play, and a name. Every value is fixed by the constructor except name, whose setter is the
 * only public one.
 */
package com.bellemex.internal.entity;

public class VideoObject {
	private String src;
	private String width;
	private String height;
	private boolean closable;
	private boolean autoPlay;
	private boolean fullScreen;
	private String name;
	
	/**
	 * Arguments come in a different order from the fields: src, fullScreen, width, height,
	 * closable, autoPlay, name; the adjacent String pair and boolean pair mean swapped arguments
	 * still compile without error.
	 */
	public VideoObject(String src, boolean fullScreen, String width, String height, boolean closable, boolean autoPlay, String name) {
		this.setSrc(src);
		this.setFullScreen(fullScreen);
		this.setWidth(width);
		this.setHeight(height);
		this.setClosable(closable);
		this.setAutoPlay(autoPlay);
		this.setName(name);
	}
	
	public String getSrc() {
		return src;
	}
	private void setSrc(String src) {
		this.src = src;
	}
	
	public boolean getFullScreen() {
		return fullScreen;
	}
	
	private void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	
	public String getWidth() {
		return width;
	}
	
	private void setWidth(String width) {
		this.width = width;
	}
	
	public String getHeight() {
		return height;
	}
	
	private void setHeight(String height) {
		this.height = height;
	}
	
	public boolean isClosable() {
		return closable;
	}
	
	private void setClosable(boolean closable) {
		this.closable = closable;
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}
	
	private void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
