/*
 * Holds an ad's audio and video items as two lists that callers read and extend; the constructor
 * replaces a null argument with an empty ArrayList, so both lists are non-null from construction
 * on and the add methods always append.
 */
package com.bellemex.internal.entity;

import java.util.ArrayList;
import java.util.List;

public class AdContentObject {
	private List<AudioObject> audios;
	private List<VideoObject> videos;
	
	/**
	 * The lists passed in are kept as given, not copied, so later changes made by the caller show
	 * up here and the reverse.
	 */
	public AdContentObject(List<AudioObject> audios, List<VideoObject> videos) {
		this.setAudios(audios == null ? new ArrayList<AudioObject>() : audios);
		this.setVideos(videos == null ? new ArrayList<VideoObject>() : videos);
	}
	
	public List<AudioObject> getAudios() {
		return audios;
	}
	
	private void setAudios(List<AudioObject> audios) {
		this.audios = audios;
	}
	
	public List<VideoObject> getVideos() {
		return videos;
	}
	
	private void setVideos(List<VideoObject> videos) {
		this.videos = videos;
	}
	
	public void addVideo(VideoObject video) {
		if (this.videos != null) {
			this.videos.add(video);
		}
	}
	
	public void addAudio(AudioObject audio) {	
		if (this.audios != null) {
			this.audios.add(audio);
		}
	}
	
	public boolean hasVideo() {
		return this.videos != null && this.videos.size() > 0;
	}
	
	public boolean hasAudio() {
		return this.audios != null && this.audios.size() > 0;
	}
}
