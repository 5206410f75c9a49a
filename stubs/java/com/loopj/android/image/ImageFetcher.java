/* Stand-in for the ImageFetcher image loader (the real one can't be had here): downloads on a background thread, keeps a memory cache and leaves a BitmapDrawable on the view. */
package com.loopj.android.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageFetcher {

	// Daemon threads, so a pending download never keeps the process alive
	private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageFetcher");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Resources resources;
	private final int imageSize;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> cache;
	private Bitmap loadingBitmap;

	/**
	 * Images are decoded down to about imageSize pixels on their shorter side.
	 */
	public ImageFetcher(Context context, int imageSize) {
		this.resources = context.getResources();
		this.imageSize = imageSize;
		// An eighth of the heap, counted in bytes
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(resources, resId);
	}

	/**
	 * A cached image is set at once. Otherwise the view shows the loading image until the download
	 * ends, and gets the image only if no later loadImage call has claimed it (the view's tag holds
	 * the URL it waits for). A failed download leaves the loading image.
	 */
	public void loadImage(Object data, final ImageView imageView) {
		final String url = String.valueOf(data);
		imageView.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageDrawable(new BitmapDrawable(resources, cached));
			return;
		}
		if (loadingBitmap != null) {
			imageView.setImageDrawable(new BitmapDrawable(resources, loadingBitmap));
		}
		DOWNLOADS.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap;
				try {
					bitmap = decode(download(url));
				} catch (IOException e) {
					Log.w("ImageFetcher", "Can't load " + url, e);
					return;
				}
				if (bitmap == null) {
					Log.w("ImageFetcher", "Can't decode " + url);
					return;
				}
				mainHandler.post(new Runnable() {
					public void run() {
						cache.put(url, bitmap);
						if (url.equals(imageView.getTag())) {
							imageView.setImageDrawable(new BitmapDrawable(resources, bitmap));
						}
					}
				});
			}
		});
	}

	public void clearCache() {
		cache.evictAll();
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Sub-samples by powers of two while both sides stay at least imageSize.
	 */
	private Bitmap decode(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= imageSize && options.outHeight / (sampleSize * 2) >= imageSize) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
