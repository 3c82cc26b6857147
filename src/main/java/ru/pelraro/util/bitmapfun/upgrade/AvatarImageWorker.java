/*
 * Provides the bitmap-producing step for BitmapDecoder's avatar pipeline. processBitmap fills a
 * byte buffer from the given AvatarLoader, or, when none is passed, by reading the url through
 * java.net.URL. With a loader it copies the loader's expiry and cacheable flag onto the
 * AccountInfo. It then decodes twice: first for bounds only, then with a sample size from
 * calculateInSampleSize. A failed fetch yields null and leaves the info untouched. setContext
 * swaps the inherited resources field, and resetCache hands off to the cache fragment when one is
 * present.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ru.pelraro.Log;

/**
 * Fetches an image through its loader (or, with no loader, straight from its url), records the
 * loader's expiry and source on the info and decodes it sampled down to the requested size.
 */
@Log.LogConfig(level = Log.Level.D, tag = "AvatarImageWorker")
public class AvatarImageWorker extends BitmapDecoder {

    private static final Log LOG = Log.forClass(AvatarImageWorker.class);

    public AvatarImageWorker(Context context) {
        super(context);
    }

    public void setContext(Context context) {
        resources = context.getResources();
    }

    /**
     * For a cache database just created or emptied, whose rows the cached images no longer match.
     */
    public void resetCache() {
        if (getCacheFragment() != null) {
            getCacheFragment().reset();
        }
    }

    @Override
    protected Bitmap processBitmap(AccountInfo data, int reqWidth, int reqHeight, Context context, AvatarLoader loader) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The url is whatever the AccountInfo's toString returns.
        String url = String.valueOf(data);
        // Either source writes into the same buffer; false from either stops here before any field
        // of data is changed.
        if (!(loader == null ? download(url, buffer) : loader.fetch(url, buffer, context, reqWidth, reqHeight))) {
            return null;
        }
        // Only the loader path records expiry and the local-avatar flag; a direct download leaves
        // both as they were.
        if (loader != null) {
            data.setExpiredDate(loader.getExpiration());
            data.setLocalAvatar(loader.isCacheable());
        }
        byte[] bytes = buffer.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels;
        // inJustDecodeBounds must be reset, or the second call would again return no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1. Any IOException is logged and gives
     * false, so any bytes already buffered are ignored by processBitmap. The stream is closed in
     * every case.
     */
    private static boolean download(String url, ByteArrayOutputStream buffer) {
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return true;
        } catch (IOException e) {
            LOG.error("download " + url, e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
