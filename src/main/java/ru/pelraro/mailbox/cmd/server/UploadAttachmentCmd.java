/*
 * Uploads one attachment as a multipart/form-data POST to cgi-bin/sentmsg for a given message id.
 * configureConnection opens the attachment stream and sets method, headers and fixed-length
 * streaming from a precomputed length. It then writes the part header, the file bytes and the
 * closing boundary, reporting each chunk to the progress listener. With fixed-length streaming,
 * HttpURLConnection requires the bytes written by writeHeaders and copyStream to equal what
 * computeContentLength returns.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.my.mail.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.V, tag = "UploadAttachmentCmd")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class UploadAttachmentCmd extends ServerCommandBase {
    private static final String CRLF = "\r\n";
    private static final String TWO_DASHES = "--";
    private static final String BOUNDARY = "Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0";
    private static final Log LOG = Log.forClass(UploadAttachmentCmd.class);
    protected final MailAttacheEntry attachment;
    /**
     * Form field name made once per instance, so the header written and the length computed use
     * the same text.
     */
    private final String uploadName = "file" + Long.toString(System.currentTimeMillis());
    private final UploadProgressListener progressListener;
    private final Handler handler;
    /**
     * Declared attachment size, passed to the listener as the total.
     */
    private int totalBytes;
    /**
     * Message id sent as the "message" query parameter.
     */
    private final String message;

    protected UploadAttachmentCmd(Context context, MailboxContext mailboxContext,
                                  String msgId, MailAttacheEntry attachment, Handler handler,
                                  UploadProgressListener progressListener) {
        super(context, mailboxContext, new ServerUrlBuilder(context, "attach",
                R.string.auth_default_scheme, R.string.auth_default_host));
         message = msgId;
        this.attachment = attachment;
        this.handler = handler;
        this.progressListener = progressListener;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("cgi-bin").appendPath("sentmsg");
        builder.appendQueryParameter("ajax_upload",String.valueOf(1));
        builder.appendQueryParameter("dataType", "script");
        builder.appendQueryParameter("ajax_call", String.valueOf(1));
        builder.appendQueryParameter("func_name", "upload");
        builder.appendQueryParameter("message", message);

        return builder.build();
     }


    /**
     * The stream is opened first, then the connection is configured and the body written, and
     * cleanup runs last. An IOException is printed and not rethrown, in which case cleanup is
     * skipped.
     */
    @Override
    protected void configureConnection(HttpURLConnection conn) throws BadSessionException {
        try {
            InputStream instream = attachment.openStream();
            setupConnection(conn);
            writeAttachment(conn, instream);
            attachment.cleanup();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Content-Length and fixed-length mode both take the computed size. authorizeConnection runs
     * after the other headers are set. A ProtocolException from setRequestMethod is printed and
     * setup stops there.
     */
    private void setupConnection(HttpURLConnection conn) throws BadSessionException {
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            String ct = "multipart/form-data; boundary=" + BOUNDARY;
            conn.setRequestProperty("Content-Type", ct);
            conn.setRequestProperty("User-Agent", "mobmail android " + context.getString(R.string.app_version));
            long contentLenght = computeContentLength(attachment.getDisplayName(), uploadName);
            String contentType =  String.valueOf(contentLenght);
            conn.setRequestProperty("Content-Length", contentType);
            conn.setFixedLengthStreamingMode((int)contentLenght);
            authorizeConnection(conn);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
     }

    /**
     * Writes nothing if the stream is null. If already cancelled, it sends message what=2 to the
     * handler instead of writing.
     */
    private void writeAttachment(HttpURLConnection connection, InputStream streamForLength) throws IOException {
        totalBytes = (int) attachment.getSize();
        if (streamForLength != null) {
            if (isCancelled()) {
                    handler.obtainMessage(2).sendToTarget();
            } else {
                    DataOutputStream outstream = writeHeaders(connection);
                    copyStream(streamForLength, outstream);
                    outstream.flush();
                    outstream.close();
                    streamForLength.close();
            }

        }
    }

    /**
     * The local totalBytes hides the field and counts down the declared size. Reads are capped at
     * 20 KiB, so 50000 bytes go as up to 20480, 20480 and 9040. The listener gets each chunk's
     * byte count, not a running sum. The closing boundary is written even when the loop stops on
     * cancellation.
     */
    private void copyStream(InputStream is, DataOutputStream dos) throws IOException {
        int totalBytes = (int) attachment.getSize();
        final int size = 20*1024;
        byte[] buf = new byte[size];

        while (totalBytes > 0 && !isCancelled()) {
            int bufSize = totalBytes < size ? totalBytes : size;
            int bytes = is.read(buf, 0, bufSize);
            // A stream that ends before the declared size cannot complete the fixed-length body.
            if (bytes < 0) {
                throw new IOException("Attachment stream ended before the declared size");
            }
            dos.write(buf, 0, bytes);
            totalBytes -= bytes;
            notifyProgress(bytes);
        }

        dos.writeBytes(CRLF);
        dos.writeBytes(TWO_DASHES + BOUNDARY + TWO_DASHES + CRLF);
    }

    /**
     * The filename goes out in UTF-8. If writing it fails, uploadName is written in its place.
     */
    private DataOutputStream writeHeaders(HttpURLConnection connection) throws IOException {
        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        dos.writeBytes(TWO_DASHES + BOUNDARY + CRLF);
        String name = "Content-Disposition: form-data; name=\"" + uploadName + "\" ;filename=\"";
        dos.write(name.getBytes());
        try {
            dos.write(attachment.getDisplayName().getBytes("UTF-8"));
        } catch (Throwable e) {
            dos.write(uploadName.getBytes());
        }
        dos.write("\"".getBytes());
        dos.write(CRLF.getBytes());
        dos.writeBytes("Content-Type: application/octet-stream" + CRLF);
        dos.writeBytes(CRLF);
        return dos;
    }

    private void notifyProgress(int progress) {
        progressListener.onProgress(attachment, progress, totalBytes);
    }

    @Override
    protected void handleResult(Response response) {
    }

    // Size of the multipart envelope around the file data plus the data itself
    private long computeContentLength(String fileName, String uploadName) {
        // The same pieces as the real body, in a different order. The quote after the filename and
        // its CRLF sit before fileName here, and the final CRLF stands for the one written after
        // the file data. So for a 1000-byte file the sum matches the bytes sent.
        String header = TWO_DASHES + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + uploadName + "\" ;filename=\""
                + "\"" + fileName + CRLF
                + "Content-Type: application/octet-stream" + CRLF
                + CRLF
                + TWO_DASHES + BOUNDARY + TWO_DASHES + CRLF
                +CRLF;

        // getBytes() uses the default charset, which is UTF-8 on Android, matching the filename
        // bytes in writeHeaders.
        return attachment.getSize() + header.getBytes().length;
    }

    public interface UploadProgressListener {
        /**
         * loaded is the size of the latest chunk, and total is the declared attachment size.
         */
        public void onProgress(MailAttacheEntry attach, int loaded, int total);
    }
}
