/*
 * Keeps a small disk cache of the video and audio files each ad needs, tracked per ad id. Callers
 * first insert an ad, which evicts the earliest entry and its files when three ads are already
 * held. They then call downloadMediaFiles, which records each media file under its hashed URL and
 * downloads it into the media cache directory unless it is already there. Files older than thirty
 * minutes are deleted from that directory at construction, when local storage is accessible, and
 * after each failed download. A stop flag set from outside skips any files not yet reached.
 */
package com.bellemex.internal.managers;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.exception.NetworkException;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileCacheManager {

	/**
	 * Number of ads held before insert evicts one.
	 */
	private static final int DEFAULT_CACHE_SIZE = 3;

	/**
	 * Age, 30 minutes, after which sanitizeCacheDirectory deletes a cached file.
	 */
	private static final int DEFAULT_CACHE_CLEAR_TIME = 30 * 60 * 1000; // miliseconds

	/**
	 * Checked before each media file in downloadMediaFiles; once it is true, the remaining files
	 * of the ad are skipped.
	 */
	private boolean stopIndicator = false;

	private CopyOnWriteArrayList<AdObject> fileCache;
	private Context context;
	private HttpManager httpManager;
	private String userAgent;
	private int maxSize;
	private File mediaCachedDirectory;
	private int downloadTryCount;

	/**
	 * Describes one media file of an ad. fileUrl holds the hashed name used as the file name in
	 * the cache directory, not the source URL, and isCached becomes true once the file is on disk.
	 */
	private class FileDecorator {

		private boolean isCached;
		private String fileUrl;

		public boolean isCached() {
			return isCached;
		}

		public void setCached(boolean isCached) {
			this.isCached = isCached;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public void setFileUrl(String fileUrl) {
			this.fileUrl = fileUrl;
		}

		public FileDecorator(String fileUrl) {
			this.fileUrl = fileUrl;
			this.isCached = false;
		}

	}

	/**
	 * Inner class for description of ad unit
	 * 
	 */
	private class AdObject implements Comparable<AdObject> {
		/**
		 * The entry's creation time. Ordering uses it, newest first, and equality uses it too.
		 */
		private final long timeStamp;
		private List<FileDecorator> contentFiles;
		private boolean isCached;
		private final String adId;

		public List<FileDecorator> getContentFiles() {
			return contentFiles;
		}

		public void setContentFiles(List<FileDecorator> contentFiles) {
			this.contentFiles = contentFiles;
		}

		public boolean isCached() {
			return isCached;
		}

		public void setCached(boolean isCached) {
			this.isCached = isCached;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public String getAdId() {
			return adId;
		}

		public AdObject(String adId) {
			this.timeStamp = System.currentTimeMillis();
			this.adId = adId;
			this.isCached = false;
			this.contentFiles = new ArrayList<FileDecorator>();
		}

		@Override
		public int compareTo(AdObject targetObj) {
			return this.timeStamp > targetObj.timeStamp ? -1 : this.timeStamp < targetObj.timeStamp ? 1 : 0;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality rests on the creation timestamp alone, not on the ad id; List.remove in
			// removeAd matches entries through this.
			return (obj instanceof AdObject) && (this.compareTo((AdObject) obj) == 0);
		}

		/**
		 * Names are matched case-insensitively; the method returns null when the ad has no such
		 * file.
		 */
		public FileDecorator getFileDecorator(String url) {
			for (FileDecorator fileDecorator : contentFiles) {
				if (fileDecorator.fileUrl.equalsIgnoreCase(url)) {
					return fileDecorator;
				}
			}
			return null;
		}
	}

	public FileCacheManager(Context context, DeviceInfo deviceInfo) {
		super();
		this.context = context;
		this.maxSize = DEFAULT_CACHE_SIZE;
		this.fileCache = new CopyOnWriteArrayList<AdObject>();
		this.httpManager = new HttpManager();
		this.userAgent = deviceInfo.getDeviceUserAgent();

		this.mediaCachedDirectory = IOUtils.getMediaCacheDir(context);
		if (IOUtils.isLocalStorageAccessible(context)) {
			sanitizeCacheDirectory();
		}
		this.downloadTryCount = 0;
	}

	/**
	 * Ad ids are compared case-insensitively.
	 */
	public boolean isCached(AdInfo adInfo) {
		for (AdObject adObj : fileCache) {
			if (adObj.getAdId().equalsIgnoreCase(adInfo.getAdId()))
				return true;
		}
		return false;
	}

	/**
	 * Inserts new ad in cache. If fileCache is full then deletes the files for
	 * the oldest one and put new ad in cache.
	 * 
	 * @return - always true.
	 */
	public boolean insert(AdInfo adInfo) {
		// The entry at index 0 is the earliest one still held, and it is evicted before the add.
		// Inserting an id that is already present adds a second entry.
		if (this.isFull())
			removeAd(fileCache.get(0));
		AdObject adObj = new AdObject(adInfo.getAdId());
		fileCache.add(adObj);
		return true;
	}

	public boolean isFull() {
		return (fileCache.size() == maxSize);
	}

	public void clearFileCache() {
		// TODO Synchronize

		for (AdObject cacheObj : fileCache) {
			removeAd(cacheObj);
		}
	}

	public void setStopIndicator(boolean stopIndicator) {
		this.stopIndicator = stopIndicator;
	}

	private AdObject getAdObject(String adId) {
		for (AdObject adObject : fileCache) {
			if (adObject.getAdId().equalsIgnoreCase(adId)) {
				return adObject;
			}
		}
		return null;
	}

	public void downloadMediaFiles(AdInfo adInfo) throws NetworkException {
		AdObject adObject = getAdObject(adInfo.getAdId());
		AdContentObject contentObject = adInfo.getContentObject();
		// Does nothing when the ad was never inserted or has no content object.
		if (contentObject != null && adObject != null) {
			// download and cache videos
			if (contentObject.hasVideo()) {
				List<VideoObject> videos = contentObject.getVideos();
				for (VideoObject video : videos) {
					if (!stopIndicator) {
						String url = video.getSrc();
						// Empty sources are skipped. Each other file is recorded before it is
						// downloaded, so the entry lists it whether or not the download succeeds.
						// A NetworkException from any file propagates and leaves the later files
						// untried.
						if (url.length() != 0) {
							adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(url)));
							downloadAndCache(url, adObject);
						}
					}
				}
			}

			// download and cache audios
			if (contentObject.hasAudio()) {
				List<AudioObject> audios = contentObject.getAudios();
				for (AudioObject audio : audios) {
					if (!stopIndicator) {
						String url = audio.getSrc();
						if (url.length() != 0) {
							adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(url)));
							downloadAndCache(url, adObject);
						}
					}
				}
			}
		}
	}

	/**
	 * Remove files for an ad given as parameter
	 */
	private void removeAd(AdObject adObject) {
		File destinationFile;
		for (FileDecorator item : adObject.getContentFiles()) {
			try {
				// Each file is deleted by its hashed name and failures are ignored; the entry is
				// then dropped from the list in any case.
				destinationFile = new File(mediaCachedDirectory, item.getFileUrl());
				destinationFile.delete();
			} catch (Exception e) {
				// Do nothing
			}
		}
		fileCache.remove(adObject);
	}

	/**
	 * Downloads a file for reference as argument.After downloading , the file
	 * is put in local cache directory.
	 * 
	 * @throws NetworkException
	 */
	private boolean downloadAndCache(String url, AdObject adObj) throws NetworkException {
		FileOutputStream fileOutputStream = null;
		try {

			// One counter is shared by all files and reset after a failure past the third
			// try and on success.
			++downloadTryCount;

			// The local file name is the hashed URL, which matches the name that
			// downloadMediaFiles stored in the ad's FileDecorator.
			File destinationFile = new File(mediaCachedDirectory, IOUtils.getHashedUrl(url));

			// A file left by an earlier download counts as a hit, and no request is made.
			if (destinationFile.exists()) {
				adObj.getFileDecorator(IOUtils.getHashedUrl(url)).setCached(true);
				downloadTryCount = 0;
				return true;
			}

			byte[] responseBytes = httpManager.getResponseFromHttpRequest(url, userAgent);
			fileOutputStream = new FileOutputStream(destinationFile);
			fileOutputStream.write(responseBytes);
			responseBytes = null;
			adObj.getFileDecorator(IOUtils.getHashedUrl(url)).setCached(true);
			downloadTryCount = 0;
		} catch (Exception e) {
			// On failure the partial file is deleted and stale files are pruned. The method then
			// calls itself again until the shared counter passes 2, which gives three attempts for
			// a file started from a counter of 0. After that it resets the counter and throws
			// NetworkException.
			closeSilently(fileOutputStream);
			new File(mediaCachedDirectory, IOUtils.getHashedUrl(url)).delete();
			sanitizeCacheDirectory();
			if (downloadTryCount > 2) {
				downloadTryCount = 0;
				throw new NetworkException(e.getMessage());
			} else {
				downloadAndCache(url, adObj);
				return false;
			}
		} finally {
			closeSilently(fileOutputStream);
		}

		return true;
	}

	/**
	 * Closes the stream when there is one and swallows any IOException from close.
	 */
	private static void closeSilently(Closeable object) {
		try {
			if (object != null)
				object.close();
		} catch (IOException exception) {
			// IGNORE
		}
	}

	private void sanitizeCacheDirectory() {
		if (mediaCachedDirectory != null) {
			// Deletes every file last modified more than 30 minutes ago, whether or not an ad
			// entry still refers to it.
			for (File file : mediaCachedDirectory.listFiles()) {
				if (System.currentTimeMillis() - file.lastModified() > DEFAULT_CACHE_CLEAR_TIME) {
					file.delete();
				}
			}
		}
	}
}
