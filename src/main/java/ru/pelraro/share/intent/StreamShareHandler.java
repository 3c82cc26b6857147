/*
 * Turns the EXTRA_STREAM URIs of a SEND or SEND_MULTIPLE intent into attachments on the shared
 * builder. canHandle accepts intents with a stream extra and no subject or text, unless a subclass
 * chooses to ignore those, and records whether one Uri or a list is expected. apply then collects
 * the URIs in that form. Each absolute Uri goes to AttachmentResolver, except that vCard types are
 * queried directly as remote content. Subclasses change acceptance by overriding
 * ignoresTextExtras.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;

class StreamShareHandler extends BaseShareHandler {

    /**
     * Written by canHandle and read by apply, so both must run for the same intent, as handle
     * does.
     */
    private boolean single;
    /**
     * Records whether apply set any attachments; ImageTextShareHandler sets it directly through
     * setAttached.
     */
    private boolean attached;
    
    protected StreamShareHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }
    
    private boolean hasTextExtras(Bundle extras) {
        // When a subclass ignores text extras, the keys are not checked at all.
        return !ignoresTextExtras() && (extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_TEXT));
    }
    
    /**
     * Subclasses return true to accept streams that arrive alongside a subject or text.
     */
    protected boolean ignoresTextExtras() {
        return false;
    }
    
    private boolean collectStreams(Intent intent, String type) {
        
        // The SEND_MULTIPLE form carries an ArrayList of URIs under EXTRA_STREAM.
        ArrayList<Uri> uris =  intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        for (Uri uri : uris) {
            addAttachment(attachments, uri, type);
        }
        // The builder is updated only when something resolved, so earlier attachments on it are
        // kept otherwise.
        if (attachments != null && !attachments.isEmpty()) {
            builder.setAttachments(attachments);
            return true;
        } 
        
        return false;
    }
    
    private boolean collectStream(Bundle extras, String type) {
        
        // The SEND form carries one Uri under EXTRA_STREAM.
        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        
        ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        addAttachment(attachments, uri, type);
        
        if (attachments != null && !attachments.isEmpty()) {
            builder.setAttachments(attachments);
            return true;
        } 
        
        return false;
    }

    private void addAttachment(ArrayList<MailAttacheEntry> attachments, Uri uri, String type) {
        // A relative Uri has no scheme to resolve by and is skipped.
        if (uri.isRelative()) return;
        //lets assume remote content if Content-Type is vCard
        if ("text/x-vcard".equals(type)) {
            addVcardAttachment(attachments, uri);
        } else {
            resolveAttachment(attachments, uri);
        }
    }
    
    private void resolveAttachment(ArrayList<MailAttacheEntry> attachments, Uri uri) {
        new AttachmentResolver(context, attachments, uri).resolve();
    }

    private void addVcardAttachment(ArrayList<MailAttacheEntry> attachments, Uri uri) {
        Cursor returnCursor = null;
        try {
            // A null projection requests all columns. Only size and display name are then read
            // from the first row.
            returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            returnCursor.moveToFirst();
            returnCursor.getColumnNames();
            
            long mSize = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
            String mDisplayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            
            MailAttacheEntryRemote attachment = new MailAttacheEntryRemote(context, mSize, mDisplayName);
            // The entry keeps the shared Uri so the content can be read later.
            attachment.setUri(uri == null ? "" : uri.toString());
            attachments.add(attachment);
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
    }
    
    @Override
    boolean canHandle(Intent intent) {
        Bundle extras = intent.getExtras();
        
        // extras is checked first because hasTextExtras dereferences it.
        if (extras != null && !hasTextExtras(extras) && extras.containsKey(Intent.EXTRA_STREAM)) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                single = true;
                return true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                single = false;
                return true;
            }
        }
        
        return false;
    }

    @Override
    void apply() {
        // The intent's one MIME type applies to every Uri, so all of them are treated as vCards or
        // none are.
        String type = getIntent().getType();
        if (single) {
            attached = collectStream(getIntent().getExtras(), type);
        } else {
            attached = collectStreams(getIntent(), type);
        }
    }

    void setAttached(boolean attached) {
        this.attached = attached;
    }
}
