/*
 * Base class for attachments picked while composing, holding a size, a display name, an optional
 * local name and a URI string. Subclasses decide how data is opened and whether the entry is
 * local, and setting the URI calls their onUriChanged hook. The context is transient, so an entry
 * restored from serialization has no context.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public abstract class MailAttacheEntry implements Serializable, AttachmentInfo {

    private static final long serialVersionUID = 7882702261890390597L;

    protected long size;
    protected String displayName;
    protected String localName;

    protected transient Context context;
    protected String uri;

    public MailAttacheEntry(Context context, long size, String displayName) {
        this.size = size;
        this.displayName = displayName;
        this.context = context;
    }

    public MailAttacheEntry(Context context, long size, String displayName, String localName) {
        this.size = size;
        this.displayName = displayName;
        this.context = context;
        this.localName = localName;
    }

    public String getLocalName() {
        return localName;
    }

    public void setUri(String uri) {
        this.uri = uri;
        onUriChanged();
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }

    /**
     * Returns a vector of the display names of the given entries.
     */
    public static Vector<String> getDisplayNames(ArrayList<MailAttacheEntry> entries) {
        Vector<String> result = new Vector<String>();
        for (MailAttacheEntry e : entries) {
            result.add(e.getDisplayName());
        }
        return result;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "LetterAttacheEntry [mSize=" + size + ", mDisplayName=" + displayName + ", mUri=" + uri + "]";
    }

    /**
     * loadStream hands the data over through StreamCallback, while openStream returns it directly
     * and may return null when there is no data.
     */
    public abstract void loadStream(Context ctx, StreamCallback callback);

    public abstract InputStream openStream();

    public abstract boolean isLocal();

    public abstract void onUriChanged();

    public abstract void cleanup();

    /**
     * Receives the context, the entry and the opened stream once loadStream has the data.
     */
    public interface StreamCallback {
        public void onStreamLoaded(Context context, MailAttacheEntry entry, InputStream is);
    }



}
