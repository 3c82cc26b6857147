/*
 * The whole request body is written in configureConnection: a multipart head, the image copied in
 * 20 KB chunks, then the closing boundary, with fixed-length streaming set from their summed
 * sizes. A progress message is posted after each chunk. runRequest then turns a refused reply into
 * a DetailErrorCode, handleResult clears it, and getErrorCode hands it to the caller, whose
 * message resource it carries.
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

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.resize.ImageSource;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Uploads the account's avatar image as a multipart POST, reporting progress to the handler as
 * message 1 with an AvatarResult.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class ChangeAvatarCommand extends ServerCommandBase {

    /**
     * The same boundary is used in the Content-Type header, the opening delimiter and the closing
     * one.
     */
    private static final String BOUNDARY = "Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0";
    private final AvatarCommandParams params;
    private final Handler handler;
    /**
     * Null when the reply was accepted or named no known reason.
     */
    private DetailErrorCode errorCode;

    public ChangeAvatarCommand(Context context, MailboxContext mailboxContext, AvatarCommandParams params, Handler handler) {
        super(context, mailboxContext);
        this.params = params;
        this.handler = handler;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("api").appendPath("v1").appendPath("user").appendPath("avatar")
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        super.configureConnection(connection);
        ImageSource source = params.getSource();
        byte[] head = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes();
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
        long total = source.getSize();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The declared length is head bytes + image size + tail bytes; with a 100000-byte
            // image it is head.length + 100000 + tail.length, so the source must yield exactly
            // getSize() bytes.
            connection.setFixedLengthStreamingMode((int) (head.length + total + tail.length));
            InputStream in = source.openStream(context);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            try {
                out.write(head);
                byte[] buf = new byte[20 * 1024];
                long sent = 0;
                int count;
                // Cancellation is checked before each read, so it stops the copy between chunks.
                while (!isCancelled() && (count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                    sent += count;
                    if (handler != null) {
                        // For example, a 51200-byte image read in full 20480-byte chunks posts
                        // 20480, 40960 and 51200, each of 51200.
                        handler.obtainMessage(1, new AvatarResult(sent, total)).sendToTarget();
                    }
                }
                out.write(tail);
            } finally {
                // Both streams are closed even if a write fails; an IOException is only printed,
                // not turned into a status.
                in.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void runRequest(Response response) {
        super.runRequest(response);
        // A refused image names its reason as the reply's "body" string.
        if (getStatus() != ServerRequest.Status.OK && response.getText() != null) {
            try {
                // For example, a body of "photo_too_small" becomes PHOTO_TOO_SMALL; a body
                // matching no constant, or a reply that is not JSON, leaves the code null.
                errorCode = DetailErrorCode.valueOf(new JSONObject(response.getText()).getString("body").toUpperCase());
            } catch (JSONException | IllegalArgumentException e) {
                errorCode = null;
            }
        }
    }

    @Override
    protected void handleResult(Response response) {
        // Clears any error code parsed earlier in this run.
        errorCode = null;
    }

    public DetailErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Holds the image to upload; the source can be replaced before the command is built.
     */
    public static class AvatarCommandParams {
        private ImageSource source;

        public AvatarCommandParams(ImageSource source) {
            this.source = source;
        }

        public ImageSource getSource() {
            return source;
        }

        public void setImageSource(ImageSource source) {
            this.source = source;
        }
    }

    /**
     * Bytes sent so far against the image's total size, as posted with message 1.
     */
    public static class AvatarResult {
        private final long progress;
        private final long max;

        AvatarResult(long progress, long max) {
            this.progress = progress;
            this.max = max;
        }

        public long getProgress() {
            return progress;
        }

        public long getMax() {
            return max;
        }
    }

    /**
     * Constant names are the upper-cased reasons the server returns in "body"; each carries the
     * text resource to show.
     */
    public enum DetailErrorCode {
        PHOTO_TOO_SMALL(R.string.registration_avatar_error_photo_too_small),
        UNKNOW_FORMAT(R.string.registration_avatar_error_unknow_format),
        AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED(R.string.registration_avatar_error_image_size);

        private final int messageId;

        DetailErrorCode(int messageId) {
            this.messageId = messageId;
        }

        public int getMessageId() {
            return messageId;
        }
    }
}
