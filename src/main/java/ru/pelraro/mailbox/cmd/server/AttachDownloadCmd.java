/*
 * Downloads one mail attachment over HTTP. readBody streams the response body into a temp file in
 * the account's attachment directory and posts progress messages to a Handler. When a target
 * directory was given, it then copies the finished file there under a name that clashes with no
 * existing file. The temp file's output stream is shared with cancel(), so opening, writing and
 * closing it all happen under this object's monitor. The request URL is built from the
 * attachment's host, display name and part id.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "AttachRequestCommand")
public class AttachDownloadCmd extends GzipServerCommand {
    private final static Log LOG = Log.forClass(AttachDownloadCmd.class);
    private final String attachId;
    public String folder;
    private final Attach attach;
    private final String fileName;
    private final Handler handler;
    /**
     * Set by readBody. It is deleted when reading fails or the command is cancelled, and
     * handleBadSession returns it.
     */
    private File tempFile;
    /**
     * Null whenever no temp file is open. It is written in readFully and closed by fetchResponse
     * or cancel, always under the object's lock.
     */
    public FileOutputStream outputStream;
    /**
     * Null means the download stays only in the temp file and is not copied.
     */
    private final String targetDir;
    /**
     * Bare address used to pick the per-account attachment directory.
     */
    private String email;


    public AttachDownloadCmd(Context context, Handler handler, MailboxContext mailboxContext,
                             Attach attach,  String address, String folderName ,String targetDir) {
        super(context, mailboxContext);
        this.attach = attach;
        this.handler = handler;
        folder = folderName;
        this.fileName = attach.getDisplayName();
        this.email = address;
        // Extract the bare e-mail address from "Name <address>" or a plain address
        Pattern pattern = Pattern.compile(".*\\s+<(.*)>");
        Matcher matcher = pattern.matcher(address);
        if (matcher.matches()) {
            this.email = matcher.group(1);
        } else {
            pattern = Pattern.compile("([^\\s+]*@[^\\s+]*)");
            matcher = pattern.matcher(address);
            if(matcher.matches()) {
                this.email = matcher.group(1);
            }
        }
        this.attachId = attach.getPartId();
        this.targetDir = targetDir;
    }

    /**
     * The result of this command is the file written by readBody, not a parsed response, so
     * handleResult below is also empty.
     */
    @Override
    protected boolean shouldHandleResult() {
        return false;
    }

    /**
     * Closes and clears the stream under the lock, so a second call does nothing. Close errors are
     * printed and not rethrown, so the caller's own exception or normal flow goes on.
     */
    private void fetchResponse() {
        synchronized (this) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
        }
    }

    /**
     * Always returns an empty array, because the body is consumed into a file. Nothing is read
     * when already cancelled or when no attachment directory is available (null). Any Throwable
     * while reading closes the stream, deletes the partial file and is rethrown.
     */
    @Override
    protected byte[] readBody(InputStream stream) throws IOException {
        byte[] result = new byte[0];
        if (!isCancelled()) {
            String attachDir = AttachmentFiles.getAttachmentDir(context,
                    getMailboxContext().getProfile().getLogin(), email, folder);
            if (attachDir != null) {
                // fileInDir rejects a display name that would resolve outside attachDir. If the
                // file already exists, createNewFile returns false and FileOutputStream truncates
                // it.
                tempFile = fileInDir(attachDir, fileName);
                tempFile.createNewFile();
                try {
                    synchronized (this) {
                        // Opened under the lock so that cancel() either sees the stream and closes
                        // it, or runs before it exists.
                        outputStream = new FileOutputStream(tempFile);
                    }
                    readFully(stream);
                } catch (Throwable e) {
                    fetchResponse();
                    tempFile.delete();
                    throw e;
                }
                // The temp file is closed before it is copied, so the copy reads the complete
                // data.
                fetchResponse();
                if (!isCancelled()) {
                    openResponseStream();
                }
            }
        }
        return result;
    }

    /**
     * Copies the finished temp file into targetDir. If "report.pdf" exists it tries
     * "report(1).pdf", then "report(2).pdf", and so on. If createNewFile still returns false, no
     * copy is made and no error is raised.
     */
    private void openResponseStream() throws IOException {
        if (hasTargetDir()) {
            File file = fileInDir(targetDir, fileName);
            int count = 1;
            while (file.exists()) {
                file = fileInDir(targetDir, addIndexToName(fileName, count));
                count ++;
            }
            if (file.createNewFile()) {
                AttachmentFiles.copyFile(tempFile, file);
            }
        }
    }

    /**
     * Returns dir/name only when its canonical path has the canonical dir among its ancestors.
     * With dir "/data/att", name "a/b.txt" is accepted at ancestor "/data/att". Name "../x"
     * resolves to "/data/x", whose ancestors "/data" and "/" never equal the base, so it throws.
     * The returned File is the non-canonical one.
     */
    private static File fileInDir(String dir, String name) throws IOException {
        File base = new File(dir, "").getCanonicalFile();
        File file = new File(dir, name);
        for (File parent = file.getCanonicalFile().getParentFile(); parent != null;
             parent = parent.getParentFile()) {
            if (parent.equals(base)) {
                return file;
            }
        }
        throw new IOException("Invalid attachment file name: " + name);
    }

    /**
     * Inserts the index before the last dot. ("a.tar.gz", 2) gives "a.tar(2).gz", and ("README",
     * 1) gives "README(1)".
     */
    private static String addIndexToName(String fileName, final int count) {
        String result;
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            result = fileName.substring(0, point) + "(" + count + ")" + fileName.substring(point, fileName.length());
        } else {
            result = fileName + "(" + count + ")";
        }
        return result;
    }

    private boolean hasTargetDir() {
        return targetDir != null;
    }

    private void readFully(InputStream stream) throws IOException {
        // A gzip body arrives unpacked, so its Content-Length (the packed size) counts as unknown.
        int contentLength = "gzip".equalsIgnoreCase(getConnection().getContentEncoding())
                ? -1 : getConnection().getContentLength();
        // When the content length is 0, nothing is read and the temp file stays empty. When it is
        // unknown (-1), the stream is read until it ends.
        if (contentLength != 0) {
            byte[] buffer = new byte[16 * 1024];
            int offset = 0;
            while (!isCancelled() && (contentLength < 0 || offset < contentLength)) {
                // Each read asks for the smaller of the buffer and the remaining bytes. For a
                // length of 40000 the requests are 16384, 16384, then 7232, though a read may
                // return fewer.
                int length = contentLength < 0 || contentLength - offset > buffer.length ? buffer.length : contentLength - offset;
                int bytesRead = stream.read(buffer, 0, length);
                // End of stream stops the loop. For a known length, the check below then turns a
                // short body into an IOException unless the command was cancelled.
                if (bytesRead < 0) {
                    break;
                }
                offset += bytesRead;
                // The write is under the lock so cancel() cannot close the stream in the middle of
                // it.
                synchronized (this) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // The offset is cumulative, and the total is -1 when the length is unknown.
                notifyProgress(offset, contentLength);
            }
            if (!isCancelled() && contentLength > 0 && offset < contentLength) {
                throw new IOException("Attachment stream ended early");
            }
        }
    }

    /**
     * Sends message what=1 carrying a ProgressInfo. Nothing is sent after cancellation or when no
     * handler was given.
     */
    private void notifyProgress(long progress, long total) {
        if (!isCancelled() && handler != null) {
            ProgressInfo info = new ProgressInfo(progress, total, attach);
            handler.obtainMessage(1, info).sendToTarget();
        }
    }

    /**
     * Snapshot of one progress step. total is -1 for an unknown length.
     */
    public class ProgressInfo {
        final long loaded;
        final long total;
        final Attach attach;
        private ProgressInfo(long loaded, long totalBytes, Attach att) {
            this.loaded = loaded;
            this.total = totalBytes;
            this.attach = att;
        }

        public long getLoaded() {
            return loaded;
        }

        public Attach getAttach() {
            return attach;
        }

        public long getTotal() {
            return total;
        }
    }


    /**
     * Holds the same lock as the writes. super.cancel() runs first so the read loop stops, then
     * the stream is closed and the partial file deleted.
     */
    @Override
    public void cancel() {
        synchronized (this) {
            super.cancel();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    @Override
    protected void handleResult(Response result) {
    }

    /**
     * Builds host/cgi-bin/readmsg/<encoded display name>?id=<part id>&mode=attachment&notype=1.
     * URLEncoder turns a space into '+', so "my file.pdf" becomes the segment "my+file.pdf".
     */
    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        try {
            return builder.encodedAuthority(attach.getHost()).appendPath("cgi-bin")
                    .appendPath("readmsg")
                    .appendEncodedPath(URLEncoder.encode(attach.getDisplayName(), "utf-8"))
                    .appendQueryParameter("id", attach.getPartId())
                    .appendQueryParameter("mode", "attachment")
                    .appendQueryParameter("notype", String.valueOf(1)).build();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalArgumentException("can't encode attach full name "
                    + attach.getDisplayName(), e);
        }
    }

    public String getAttachId() {
        return attachId;
    }

    /**
     * Returns the temp file from readBody, or null if readBody has not created one.
     */
    public File handleBadSession() {
        return tempFile;
    }
    public String getName() {
        return fileName;
    }
    /**
     * Returns the target directory, which may be null.
     */
    public String executeWithRetries() {
        return targetDir;
    }
}
