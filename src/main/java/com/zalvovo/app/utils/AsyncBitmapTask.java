package com.zalvovo.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Loads an image off the UI thread: a file path, or an http(s) URL such as the icon of a web
 * feed placemark. Subclasses set the result in onPostExecute.
 */
public class AsyncBitmapTask extends AsyncTask<String, Void, BitmapDrawable> {

	private static final String TAG = AsyncBitmapTask.class.getSimpleName();

	/** Weak, so a row view that is gone can be collected while the image loads. */
	private final WeakReference<ImageView> imageViewReference;
	private final Item item;
	private final int requiredWidth;

	/**
	 * @param imageView
	 *            The view the image is for.
	 * @param item
	 *            The list item style; its iconWidth, when set, is the width the image is loaded
	 *            for.
	 * @param requiredWidth
	 *            The width the image is loaded for otherwise; 0 or less keeps its size.
	 */
	public AsyncBitmapTask(ImageView imageView, Item item, int requiredWidth) {
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.item = item;
		this.requiredWidth = requiredWidth;
	}

	/**
	 * @return The target view, or null when it is gone.
	 */
	public ImageView getView() {
		return imageViewReference.get();
	}

	/**
	 * @return The image, scaled down to the width when it is wider, or null when it can't be
	 *         loaded.
	 */
	@Override
	protected BitmapDrawable doInBackground(String... params) {
		String location = params[0];
		Bitmap bitmap = null;
		if (location.startsWith("http://") || location.startsWith("https://")) {
			InputStream in = null;
			try {
				in = new URL(location).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				CustomLog.e(TAG, "Can't load " + location + ": " + e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						CustomLog.e(TAG, e);
					}
				}
			}
		} else {
			bitmap = BitmapFactory.decodeFile(location);
		}
		if (bitmap == null)
			return null;

		int width = item != null && item.iconWidth != null && item.iconWidth.intValue() > 0 ? item.iconWidth.intValue() : requiredWidth;
		if (width > 0 && bitmap.getWidth() > width)
			bitmap = BitmapUtils.getHeightResizedBitmap(bitmap, bitmap.getHeight() * width / bitmap.getWidth());
		return new BitmapDrawable(App.getInstance().getResources(), bitmap);
	}
}
