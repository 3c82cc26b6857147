/*
 * Turns one shared Uri into a mail attachment entry and appends it to a list owned by the caller.
 * resolve first queries the content resolver for a file path, display name and size, and builds
 * the entry from that cursor when the query returns one. When the query returns no cursor, it
 * falls back on the Uri scheme: file URIs are read straight from disk, and content URIs are
 * queried again for name and size only. Readable local files become MailAttacheEntryLocalFile;
 * everything else becomes MailAttacheEntryRemote. Files whose canonical path lies in the app's
 * data directory are not attached.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;

public class AttachmentResolver {
    
    private final Context context;
    /**
     * The caller's list is not copied; entries are appended to it directly.
     */
    private final ArrayList<MailAttacheEntry> attachments;
    private final Uri uri;
    
    public AttachmentResolver(Context context, ArrayList<MailAttacheEntry> attachments, Uri uri) {
        this.context = context;
        this.attachments = attachments;
        this.uri = uri;
    }
    
    public void resolve() {
        // queryAttachment returns true whenever the resolver gave back a cursor, even an empty one
        // that added nothing. The scheme fallbacks therefore run only when the query returned
        // null. A scheme other than file or content adds nothing.
        if (queryAttachment()) {
            // OK
        } else if (uri.getScheme().equals("file")) {
            addFileAttachment(attachments, uri);
        } else if (uri.getScheme().equals("content")) {
            addContentAttachment(attachments, uri);
        }
    }
    
    private boolean queryAttachment() {
        Cursor returnCursor = null;
        try {
            // Asks for the MediaStore DATA column, which holds a file path, plus the
            // OpenableColumns display name and size.
            String[] projection = new String[]{MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            returnCursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (returnCursor == null) return false;
            addAttachmentFromCursor(attachments, uri, projection, returnCursor);
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        // Reached only with a non-null cursor; the finally block has already closed it.
        return true;
    }

    private void addFileAttachment(ArrayList<MailAttacheEntry> attachments, Uri uri) {
        File file;
        try {
            // File needs a java.net.URI, so the Android Uri is converted through its string form.
            // A malformed string lands in the catch block and adds nothing.
            file = new File(new URI(uri.toString()));
            // A missing file, or one inside the app's data directory, is skipped silently.
            if (file.exists() && !isInAppDataDir(file)) {
                long mSize = file.length();
                String mDisplayName = file.getName();
                MailAttacheEntryLocalFile attachment = new MailAttacheEntryLocalFile(context, mSize, mDisplayName, file.getAbsolutePath());
                attachment.setUri(uri.toString());
                attachments.add(attachment);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void addAttachmentFromCursor(ArrayList<MailAttacheEntry> attachments,
            Uri uri, String[] projection, Cursor returnCursor) {
        // An empty cursor adds nothing.
        if (returnCursor.moveToFirst()) {
            
            int dataIndex = returnCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex returns -1 when the provider does not supply DATA; that case falls
            // through to the remote entry below.
            if (dataIndex >=0) {
                String data = returnCursor.getString(dataIndex);
                // Once a non-null path is found, the method returns whether or not the file was
                // added. A path to a missing or private file therefore yields no attachment, not a
                // remote one.
                if (data != null) {
                    File file = new File(data);
                    if (file.exists() && !isInAppDataDir(file)) {
                        String name = getDisplayName(returnCursor);
                        // Falls back to the file's own name when the provider gives no display
                        // name or an empty one.
                        if (TextUtils.isEmpty(name)) {
                            name = file.getName();
                        }
                        MailAttacheEntry attachment = createLocalAttachment(file, name);
                        attachments.add(attachment);
                    }
                    return;
                }
            }
            
            // Reached when DATA is absent or null. The content is then treated as remote and
            // described only by the provider's size and name.
            long mSize = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
            String mDisplayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            
            MailAttacheEntryRemote attachment = new MailAttacheEntryRemote(context, mSize, mDisplayName);
            attachment.setUri(uri == null ? "" : uri.toString());
            attachments.add(attachment);
        }
    }
    
    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved first. Appending the
     * separator prevents a false match on a shared prefix. With dataDir /data/data/app, the path
     * /data/data/app/files/x matches, while /data/data/application/x does not. If either path
     * cannot be resolved, the IOException path returns true, which excludes the file.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Returns null when the cursor has no display-name column.
     */
    private static String getDisplayName(Cursor header) {
        final int nameIndex = header.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        return nameIndex >= 0 ? header.getString(nameIndex) : null;
    }

    private void addContentAttachment(ArrayList<MailAttacheEntry> attachments, Uri uri) {
       Cursor returnCursor = null;
       long size = 0;
       String displayName = null;
       try {
           String[] projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
           returnCursor = context.getContentResolver().query(this.uri, projection, null, null, null);
           if (returnCursor != null && returnCursor.moveToFirst()) {
               displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
               size = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
            }
       } finally {
           if (returnCursor != null) { returnCursor.close(); }
       }
       
       if (displayName == null) {
           displayName = this.uri.getLastPathSegment();
       }

       MailAttacheEntryRemote attachment;
       attachment = new MailAttacheEntryRemote(context, size, displayName);
       attachment.setUri(uri == null ? "" : uri.toString());
       attachments.add(attachment);
    }

    protected MailAttacheEntry createLocalAttachment(File file, String name) {
        MailAttacheEntryLocalFile attachment;
        attachment = new MailAttacheEntryLocalFile(context, file.length(), name, file.getAbsolutePath());
        Uri fileUri = Uri.fromFile(file);
        attachment.setUri(fileUri == null ? "" : fileUri.toString());
        return attachment;
    }
}
