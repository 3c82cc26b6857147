/*
 * Key-to-Bitmap store that the image loader checks before starting a load and fills after one
 * finishes.
 */
package ru.pelraro.common.img;

import android.graphics.Bitmap;

public interface ImageCache {
	Bitmap get(String key);

	void clear();

	void put(String key, Bitmap bmp);
}
