/*
 * Supplies an image from a local file path: each openStream call opens a new FileInputStream, the
 * size is the file's current length, and the path is exposed so the EXIF rotation can be read.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageResizeParams implements ImageSource {
    private final String path;

    public ImageResizeParams(String path) {
        this.path = path;
    }

    @Override
    public InputStream openStream(Context context) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    @Override
    public long getSize() {
        // File.length() gives 0 for a missing file, which calculateSampleSize treats as needing no
        // size reduction.
        return new File(path).length();
    }

    @Override
    public String getPath() {
        return path;
    }
}
