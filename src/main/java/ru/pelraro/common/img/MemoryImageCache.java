/*
 * Two-level bitmap cache: an access-ordered map strongly holds up to 12 entries, and entries
 * pushed out of it move to soft references that the garbage collector may clear. Both maps are
 * static, so every instance shares the same contents.
 */
package ru.pelraro.common.img;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryImageCache implements ImageCache {

	private static final int CAPACITY = 12;
	/**
	 * The initial capacity of 6 only sizes the table; removeEldestEntry enforces the limit of 12.
	 */
	private static final HashMap<String, Bitmap> lruCache = new LruBitmapMap(CAPACITY / 2, 0.75f, true);
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(CAPACITY);

	private static final class LruBitmapMap extends LinkedHashMap<String, Bitmap> {
		private static final long serialVersionUID = 2380258801705624930L;

		private LruBitmapMap(int capacity, float loadFactor, boolean accessOrder) {
			super(capacity, loadFactor, accessOrder);
		}

		// Entries evicted from the strong cache are kept as soft references
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// E.g. putting a 13th key makes size 13 > 12, so the least recently accessed entry is
			// moved to softCache and dropped here.
			if (size() > CAPACITY) {
				softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	}

	@Override
	public Bitmap get(String key) {
		synchronized (lruCache) {
			final Bitmap bitmap = lruCache.get(key);
			if (bitmap != null) {
				lruCache.remove(key);
				lruCache.put(key, bitmap);
				return bitmap;
			}
		}

		// A soft hit is returned without being promoted back into the strong map.
		SoftReference<Bitmap> bitmapReference = softCache.get(key);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				// A cleared reference is removed so the map does not keep dead entries.
				softCache.remove(key);
			}
		}
		return null;
	}

	@Override
	public void put(String key, Bitmap bmp) {
		if (bmp != null) {
			synchronized (lruCache) {
				lruCache.put(key, bmp);
			}
		}
	}

	@Override
	public void clear() {
		lruCache.clear();
		softCache.clear();
	}

}
