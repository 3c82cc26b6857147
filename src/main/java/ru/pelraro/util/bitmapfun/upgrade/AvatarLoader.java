package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Fetches the raw image for a url into a buffer; isCacheable marks an image taken from the local
 * address book, getExpiration is read only after a successful fetch.
 */
public interface AvatarLoader {

    /**
     * True when the buffer holds the whole image. After false, the buffer and the getters are not
     * used.
     */
    boolean fetch(String url, ByteArrayOutputStream buffer, Context context, int reqWidth, int reqHeight);

    Date getExpiration();

    boolean isCacheable();
}
