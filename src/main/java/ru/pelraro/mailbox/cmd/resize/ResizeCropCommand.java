/*
 * Supplies an image from a URI string through the ContentResolver, opening a new stream on each
 * call. The size is whatever the caller passed rather than a measured value, and with no path the
 * EXIF rotation step is skipped.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ResizeCropCommand implements ImageSource {
    private final String uri;
    private final long size;

    public ResizeCropCommand(String uri, long size) {
        this.size = size;
        this.uri = uri;
    }

    @Override
    public InputStream openStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(Uri.parse(uri));
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getPath() {
        return null;
    }
}
