/*
 * Stands for an attachment that stays on the server, identified by its attachment id. It has no
 * stream of its own; its id and thumbnail flag feed Attach.buildThumbnailUrl.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.InputStream;

public class MailAttacheEntryVirtual extends MailAttacheEntry {

    private String attachId;

    private boolean showThumbnail;

    public MailAttacheEntryVirtual(Context context, long size, String displayName, String attachId, boolean showThumbnail) {
        super(context, size, displayName);
        this.attachId = attachId;
        this.showThumbnail = showThumbnail;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void onUriChanged() {
        /** empty **/
    }

    @Override
    public InputStream openStream() {
        return null;
    }

    @Override
    public void loadStream(Context ctx, StreamCallback callback) {
    }

    @Override
    public void cleanup() {
    }

    /**
     * Two virtual entries are equal when their display names match, so AttachmentsEditor treats
     * same-named virtual entries as one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MailAttacheEntryVirtual && displayName.equals(((MailAttacheEntryVirtual) o).displayName);
    }

    public String getAttachId() {
        return attachId;
    }

    public boolean isThumbnailShown() {
        return showThumbnail;
    }
}
