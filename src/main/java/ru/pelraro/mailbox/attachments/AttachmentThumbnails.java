/*
 * Sends a thumbnail request to the application's image loader, chosen by the attachment's concrete
 * type. Server-side attachments (Attach and virtual entries) get a mailbox preview URL from
 * Attach.buildThumbnailUrl, but only when their thumbnail flag is set. Remote entries load from
 * their content URI and local files from the media store by local name. Results arrive through the
 * listener; the ImageView is passed along but no loader receives it.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.widget.ImageView;

import ru.pelraro.MailApplication;

public class AttachmentThumbnails {

    /**
     * Types other than the four handled here are ignored, and the listener is not called for them.
     */
    public static void loadThumbnail(AttachmentInfo attachmentInfo, ImageView imageView, AttachmentThumbnailListener listener, Context ctx, int w, int h) {
        if (attachmentInfo instanceof Attach) {
            loadAttachThumbnail((Attach)attachmentInfo, imageView, listener, ctx, w, h);
        } else if (attachmentInfo instanceof MailAttacheEntryVirtual) {
            loadVirtualThumbnail((MailAttacheEntryVirtual)attachmentInfo, imageView, listener, ctx, w, h);
        } else if (attachmentInfo instanceof MailAttacheEntryLocalFile) {
            loadLocalThumbnail((MailAttacheEntryLocalFile)attachmentInfo, imageView, listener, ctx, w, h);
        } else if (attachmentInfo instanceof MailAttacheEntryRemote) {
            loadRemoteThumbnail((MailAttacheEntryRemote)attachmentInfo, imageView, listener, ctx, w, h);
        }
    }

    private static void loadAttachThumbnail(Attach attach, ImageView imageView, AttachmentThumbnailListener listener, Context ctx, int w, int h) {
        // Without the server's thumbnail flag nothing is loaded and the listener hears nothing.
        if (attach.isShowThumbnail()){
            String url = Attach.buildThumbnailUrl(ctx, attach.getPartId(), h, w);
            loadThumbnailUrl(imageView, listener, ctx, url, w, h);
        }

    }

    private static void loadVirtualThumbnail(MailAttacheEntryVirtual attach, ImageView imageView, AttachmentThumbnailListener listener, Context ctx, int w, int h) {
        if (attach.isThumbnailShown()) {
            String url = Attach.buildThumbnailUrl(ctx, attach.getAttachId(), h, w);
            loadThumbnailUrl(imageView, listener, ctx, url, w, h);
        }
    }

    private static void loadRemoteThumbnail(MailAttacheEntryRemote attach, ImageView imageView, AttachmentThumbnailListener listener, Context ctx, int w, int h) {
        ((MailApplication)ctx.getApplicationContext()).getImageLoader().loadFromUri(attach.getUri(),listener,h,w, ctx);
    }

    private static void loadLocalThumbnail(MailAttacheEntryLocalFile attach, ImageView imageView, AttachmentThumbnailListener listener, Context ctx, int w, int h) {
        ((MailApplication)ctx.getApplicationContext()).getImageLoader().loadFromMediaStore(attach.getLocalName(),listener,h,w, ctx);
    }

    /**
     * Every loader path casts the application context to MailApplication, so ctx must belong to
     * that application.
     */
    private static void loadThumbnailUrl(ImageView imageView, AttachmentThumbnailListener listener, Context ctx, String url, int w, int h) {
        ((MailApplication)ctx.getApplicationContext()).getImageLoader().loadFromMailbox(url,listener,h,w, ctx);
    }
}
