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
     * Copies the content URI into a private temporary file of its own, then opens that file. The
     * file's name is removed once it is open; the open stream still reads it.
     */
    @Override
    public InputStream openStream() {
        InputStream in = null;
        FileOutputStream fos = null;
        File inFile = null;
        boolean copied = false;
        try {
            inFile = File.createTempFile("tempAttacheFile", null, context.getFilesDir());
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            fos = new FileOutputStream(inFile);
            byte[] readChank = new byte[256];
            int readLength = 0;
            while ((readLength = in.read(readChank)) != -1) {
                fos.write(readChank, 0, readLength);
            }
            // The size is updated to the number of bytes actually copied.
            size = inFile.length();
            copied = true;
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

        // If the copy failed, no stream is returned.
        if (!copied) {
            if (inFile != null) {
                inFile.delete();
            }
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        inFile.delete();
        return is;
    }

    @Override
    public void loadStream(Context ctx, StreamCallback callback) {

    }

    @Override
    public void cleanup() {
        // The temporary copy is already removed once its stream is open.
    }

    /**
     * Returns true if this object and the supplied obect represent the same data. This is based in the features used by collections.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MailAttacheEntryRemote && uri.equals(((MailAttacheEntryRemote) o).uri);
    }
}
