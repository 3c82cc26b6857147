/*
 * Bitmap drawable that counts how many displays and caches hold it, and recycles its bitmap once
 * both counts are zero or below. Recycling happens only after the drawable has been shown at least
 * once and only while the bitmap is still present and not yet recycled.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CountingBitmapDrawable extends BitmapDrawable implements ReferenceCountable
{
    static final String TAG = "CountingBitmapDrawable";
    private boolean hasBeenDisplayed;
    /**
     * Both counters are changed only inside synchronized blocks, on the same monitor that
     * recycleIfUnused locks.
     */
    private int cacheRefCount = 0;
    private int displayRefCount = 0;

    public CountingBitmapDrawable(Resources res, Bitmap bitmap)
    {
        super(res, bitmap);
    }

    @Override
    public void markDisplayed(boolean isInDisplay)
    {
        synchronized (this)
        {
            if (isInDisplay)
            {
                displayRefCount++;
                hasBeenDisplayed = true;
            } else
            {
                displayRefCount--;
            }
        }
        recycleIfUnused();
    }

    @Override
    public void markCached(boolean isInCache)
    {
        synchronized (this)
        {
            if (isInCache)
            {
                cacheRefCount++;
            } else
            {
                cacheRefCount--;
            }
        }
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused()
    {
        // Because of the hasBeenDisplayed check, a drawable that was cached and then evicted
        // without ever being shown keeps its bitmap.
        if ((cacheRefCount <= 0) && (displayRefCount <= 0) && hasBeenDisplayed && isNotRecycled())
        {
            getBitmap().recycle();
        }
    }

    private synchronized boolean isNotRecycled()
    {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
