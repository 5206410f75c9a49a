package com.bellemex.internal.views.avrpc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bellemex.internal.managers.HttpManager;

/**
 * Loads the video provider's icon into its view: downloaded off the main thread, set on it.
 */
public class ProviderImageGetter {

	private ProviderImageGetter() {
	}

	/**
	 * Must be called on the main thread. The view is left as it is if the image can't be had.
	 */
	public static void fetchAndSetImage(final ImageView imageView, final String url) {
		// An AsyncTask must be created and executed on the main thread, and onPostExecute runs
		// there.
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					byte[] data = new HttpManager().getResponseFromHttpRequest(url, null);
					// decodeByteArray gives null for bytes it can't decode, which also leaves the
					// view unchanged.
					return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
