/*
 * Resizes the avatar source image before upload. On execute it runs an ImageResizer on the
 * callback's source. A COMPRESSED result with an output path replaces the callback's image source
 * with the compressed file and gives OK. NO_NEED_COMPRESS gives OK and leaves the source alone.
 * Any other result, or COMPRESSED without a path, gives ERROR.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.resize.ImageResizeParams;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;

public class AvatarResizeCommand extends StatusCommand{

    private final ChangeAvatarCommand.AvatarCommandParams avatarCallback;
    private final Context context;
    /**
     * Stays null unless the resize produced a compressed file with a path.
     */
    private String compressedPath;
    /**
     * Kept even on failure so callers can map the exact resize outcome to an error code.
     */
    private ImageResizeUtils.Status resizeStatus;


    public AvatarResizeCommand(ChangeAvatarCommand.AvatarCommandParams avatarCallback, Context context) {
        this.avatarCallback = avatarCallback;
        this.context = context;
    }

    public ImageResizeUtils.Status getResizeStatus() {
        return resizeStatus;
    }

    public String getCompressedPath() {
        return compressedPath;
    }

    @Override
    protected void onExecute() {
        ImageResizeUtils.ImageResizer sizer = new ImageResizeUtils.ImageResizer(avatarCallback.getSource());
        resizeStatus = sizer.resize(context);
        if(resizeStatus.equals(ImageResizeUtils.Status.COMPRESSED)) {
            compressedPath = sizer.getResultPath();
            if (compressedPath != null) {
                ImageResizeParams compressedImagePath = new ImageResizeParams(compressedPath);
                avatarCallback.setImageSource(compressedImagePath);
                setStatus(Status.OK);
            } else {
                setStatus(Status.ERROR);
            }
        } else if (resizeStatus.equals(ImageResizeUtils.Status.NO_NEED_COMPRESS)){
            setStatus(Status.OK);
        } else {
            setStatus(Status.ERROR);
        }
    }

}
