/*
 * Changes the user's avatar in queued steps that extend each other. The constructor queues a
 * resize step. When resizing succeeds, that step records the compressed path and queues the
 * upload. Once the upload has handled its result, it queues a clear of the cached avatar for the
 * profile login, then deletion of the compressed file. A failure at any step sets detailErrorCode,
 * which callers read through getDetailErrorCode.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.os.Handler;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFileCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

public class AvatarChangeCommand extends ServerCommand{

    private final ChangeAvatarCommand.AvatarCommandParams avatarCallback;
    private final Handler handler;
    private final MailboxContext mailboxContext;
    private final Context appContext;
    /**
     * Written by the resize step and read later by the upload step, which queues its deletion.
     */
    private String compressedPath;
    /**
     * Stays null while every step succeeds; it is set only from a failing resize or upload.
     */
    private ChangeAvatarCommand.DetailErrorCode detailErrorCode;

    public AvatarChangeCommand(Context context, MailboxContext mailboxContext, ChangeAvatarCommand.AvatarCommandParams avatarCallback, final Handler handler) {
        super(context, mailboxContext);
        this.handler = handler;
        this.avatarCallback = avatarCallback;
        this.mailboxContext = mailboxContext;
        this.appContext = context;
        addCommand(new AvatarResizeStep(avatarCallback, context));
    }

    public ChangeAvatarCommand.DetailErrorCode getDetailErrorCode() {
        return detailErrorCode;
    }

    public void setDetailErrorCode(ChangeAvatarCommand.DetailErrorCode detailErrorCode) {
        this.detailErrorCode = detailErrorCode;
    }

    private class AvatarResizeStep extends AvatarResizeCommand {

        public AvatarResizeStep(ChangeAvatarCommand.AvatarCommandParams avatarCallback, Context context) {
            super(avatarCallback, context);
        }

        @Override
        protected void onDone() {
            super.onDone();
            // The upload is queued only after a successful resize, because the resize step may
            // have swapped the callback's image source for the compressed file.
            if(getStatus().equals(Status.OK)) {
                compressedPath = getCompressedPath();
                AvatarChangeCommand.this.addCommand(new AvatarUploadCommand(appContext, mailboxContext, avatarCallback, handler));
            } else {
                setStatus(Status.ERROR);
                // Maps a resize failure to a detail code: IMAGE_SIZE_TOO_SMALL gives
                // PHOTO_TOO_SMALL and CANT_OPEN_SOURCE_FILE gives UNKNOW_FORMAT. Anything else
                // gives AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED. That includes a COMPRESSED result with
                // no output path, which AvatarResizeCommand marks as ERROR.
                if (getResizeStatus().equals(ImageResizeUtils.Status.IMAGE_SIZE_TOO_SMALL)) {
                    setDetailErrorCode(ChangeAvatarCommand.DetailErrorCode.PHOTO_TOO_SMALL);
                } else if(getResizeStatus().equals(ImageResizeUtils.Status.CANT_OPEN_SOURCE_FILE)) {
                    setDetailErrorCode(ChangeAvatarCommand.DetailErrorCode.UNKNOW_FORMAT);
                } else {
                    setDetailErrorCode(ChangeAvatarCommand.DetailErrorCode.AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED);
                }
            }
        }
    }

    private class AvatarUploadCommand extends ChangeAvatarCommand {

        /**
         * Shadows the outer appContext; it holds the same context passed in by the outer class.
         */
        private final Context appContext;

        public AvatarUploadCommand(Context context, MailboxContext mailboxContext, AvatarCommandParams avatarCallback, Handler handler) {
            super(context, mailboxContext, avatarCallback, handler);
            appContext = context;
        }

        @Override
        protected void handleResult(ServerCommandBase.Response response) {
            super.handleResult(response);
            // Both clean-up commands are added to the outer group after the server result is
            // handled, so they run after the upload and in this order.
            AvatarChangeCommand.this.addCommand(new ClearAvatarCacheCommand(appContext, getMailboxContext().getProfile().getLogin()));
            AvatarChangeCommand.this.addCommand(new DeleteFileCommand(compressedPath));
        }

        @Override
        protected void onDone() {
            super.onDone();
            if(!getStatus().equals(Status.OK)) {
                // Copies the upload's own error code onto the outer command so callers see one
                // code for the whole change.
                setDetailErrorCode(getErrorCode());
            }
        }
    }
}
