/*
 * Process-wide entry point that answers from a memory cache and otherwise passes the request to an
 * ImageDownloader sharing that cache.
 */
package ru.pelraro.common.img;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageLoader {

	private static ImageLoader instance;
	private ImageCache memoryCache;
	private ImageDownloader downloader;

	private ImageLoader(Context context) {
		memoryCache = new MemoryImageCache();
		downloader = new ImageDownloader(memoryCache, context);
	}

	/**
	 * Created lazily without a lock, and the first caller's context is kept for every later load.
	 */
	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/**
	 * On a hit the bitmap is returned and the callback is not called; on a miss it returns null
	 * and the callback fires after the load.
	 */
	public Bitmap load(String url, ImageDownloadInterface.ResourceType type, LoadCallback callback) {

		Bitmap bmp = memoryCache.get(url);
		if (bmp == null) {
			downloader.load(url, type, callback);
		}
		return bmp;
	}

	public interface LoadCallback {
		void onLoaded(Bitmap bmp);
	}

}
