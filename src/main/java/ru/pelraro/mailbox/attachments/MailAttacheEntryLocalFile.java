package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class MailAttacheEntryLocalFile extends MailAttacheEntry {

    private static final long serialVersionUID = 1041914181381369740L;

    public MailAttacheEntryLocalFile(Context context, long size, String displayName, String localName) {
        super(context, size, displayName, localName);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    /**
     * Does nothing - this object doesn't actually load data.
     */
    @Override
    public void onUriChanged() {
        // noop
    }

    /**
     * The uri must be a file URI. Returns null when the file is missing or the URI cannot be
     * parsed.
     */
    @Override
    public InputStream openStream() {
        InputStream is = null;
        try {
            File f = new File(new URI(this.uri.toString()));


            is = new FileInputStream(f);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public void loadStream(Context ctx, StreamCallback callback) {
    }

    @Override
    public void cleanup() {

    }

    /**
     * Returns true if this object and the supplied obect represent the same data. This is based in the features used by collections.
     */
    @Override
    public boolean equals(Object o) {
        // Equal when both are local files with the same uri; throws NullPointerException when this
        // entry has no uri.
        return o instanceof MailAttacheEntryLocalFile && uri.equals(((MailAttacheEntryLocalFile) o).uri);
    }
}
