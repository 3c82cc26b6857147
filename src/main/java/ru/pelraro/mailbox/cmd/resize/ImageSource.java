package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Supplies the stream, byte size and optional file path that the resize code reads.
 */
public interface ImageSource {

    InputStream openStream(Context context) throws FileNotFoundException;

    long getSize();

    String getPath();//may be null; the EXIF rotation is then not applied
}
