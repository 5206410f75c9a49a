/*
 * Describes one audio item by source, name and auto-play flag, all fixed at construction; only
 * passiveTimeMs has a public setter, and it stays 0 until that setter is called.
 */
package com.bellemex.internal.entity;

public class AudioObject {
	private String src;
	private boolean autoPlay;
	private String name;
	private long passiveTimeMs;
	
	/**
	 * Note the argument order: src, then name, then autoPlay.
	 */
	public AudioObject(String src, String name, boolean autoPlay) {
		this.setSrc(src);
		this.setName(name);
		this.setAutoPlay(autoPlay);
	}
	
	public String getSrc() {
		return src;
	}
	private void setSrc(String src) {
		this.src = src;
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

	public long getPassiveTimeMs() {
		return passiveTimeMs;
	}

	public void setPassiveTimeMs(long passiveTimeMs) {
		this.passiveTimeMs = passiveTimeMs;
	}

	private void setName(String name) {
		this.name = name;
	}
}
