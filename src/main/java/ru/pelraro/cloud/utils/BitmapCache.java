/*
 * Decodes each drawable resource once and keeps the Bitmap in a static map keyed by resource id,
 * so repeat calls reuse it.
 */
package ru.pelraro.cloud.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

public class BitmapCache {
    private static SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>(20);

    private BitmapCache() {
    }

    public static Bitmap getBitmap(Resources res, int resId) {
        Bitmap result = bitmapCache.get(resId);
        // A failed decode stores null, which reads back as a miss, so that id is decoded again on
        // the next call.
        if (result == null) {
            result = BitmapFactory.decodeResource(res, resId);
            bitmapCache.put(resId, result);
        }
        return result;
    }
}
