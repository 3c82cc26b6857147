package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MailAttacheEntryRemote extends MailAttacheEntry {

    private static final long serialVersionUID = -4843507587919719715L;

    public MailAttacheEntryRemote(Context context, long size, String displayName) {
        super(context, size, displayName);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void onUriChanged() {
        /** empty **/
    }

    /**
     * Copies the content URI into one fixed private file, then opens that file. Every remote entry
     * shares this file, so opening a second entry overwrites the first.
     */
    @Override
    public InputStream openStream() {
        InputStream in = null;
        FileOutputStream fos = null;
        final File inFile = context.getFileStreamPath("tempAttacheFile");
        try {
            inFile.createNewFile();
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            fos = new FileOutputStream(inFile);
            byte[] readChank = new byte[256];
            int readLength = 0;
            while ((readLength = in.read(readChank)) != -1) {
                fos.write(readChank, 0, readLength);
            }
            // The size is updated to the number of bytes actually copied.
            size = inFile.length();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the copy failed, this can return a stream over an empty or partial file.
        InputStream is = null;
        try {
            is = new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public void loadStream(Context ctx, StreamCallback callback) {

    }

    @Override
    public void cleanup() {
        // Deletes the shared temporary file, including data another remote entry may have written
        // there.
        context.getFileStreamPath("tempAttacheFile").delete();
    }

    /**
     * Returns true if this object and the supplied obect represent the same data. This is based in the features used by collections.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MailAttacheEntryRemote && uri.equals(((MailAttacheEntryRemote) o).uri);
    }
}
