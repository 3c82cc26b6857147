/*
 * Concrete front end of the avatar worker that builds an AccountInfo key and a loader for each
 * image source and hands both to loadImageWithFetcher. Supported sources are content URIs, mailbox
 * server URLs, media-store files and account avatars. Each loader writes image bytes into the
 * supplied buffer and reports success, and those shown here are never cacheable and supply no
 * expiration. Account avatars build their URL through AvatarUrlCreator, or are given one, and show
 * the placeholder bitmap directly when there is no URL.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.components.phonegallerrybrowser.util.ThumbnailDecoder;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AvatarLoadCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;

@Log.LogConfig(level = Log.Level.D, tag = "MailImageLoader")
public class MailImageLoader extends AvatarImageWorker
{
    private static final Log LOG = Log.forClass(MailImageLoader.class);

    public MailImageLoader(Context context)
    {
        super(context);
    }

    public void loadFromUri(final String fileUri, AvatarImageTarget imageTarget, int reqWidth, int reqHeight, Context context)
    {
        // Loader that copies the content behind a URI into the buffer, one byte at a time.
        final AvatarLoader fetcher = new AvatarLoader()
        {

            @Override
            public boolean isCacheable()
            {
                return false;
            }

            // Returns true only when the whole stream was read and both streams closed without
            // error. A FileNotFoundException or an IOException while reading ends in false.
            @Override
            public boolean fetch(String data, ByteArrayOutputStream buffer, Context context, int reqWidth, int reqHeight)
            {
                boolean result = false;
                try
                {
                    InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(data));
                    try
                    {
                        int c;
                        while ((c = inputStream.read()) != -1)
                        {
                            buffer.write(c);
                        }
                    } catch (Throwable e)
                    {
                        // On a read failure both streams are closed and the error is rethrown. A
                        // rethrown IOException reaches the outer catch and yields false, while a
                        // failure to close returns false at once.
                        try
                        {
                            if (buffer != null)
                            {
                                buffer.close();
                            }

                            if (inputStream != null)
                            {
                                inputStream.close();
                            }
                        } catch (IOException closeError)
                        {
                            closeError.printStackTrace();
                            return result;
                        }
                        throw e;
                    }
                    try
                    {
                        if (buffer != null)
                        {
                            buffer.close();
                        }

                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                        result = true;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            public Date getExpiration()
            {
                return null;
            }
        };

        loadImageWithFetcher(new AccountInfo(fileUri), imageTarget, reqWidth, reqHeight, fetcher, context);
    }

    public void loadFromMailbox(final String url, AvatarImageTarget imageTarget, int reqWidth, int reqHeight, Context context)
    {
        // Loader that downloads the avatar from the mailbox server through an AvatarLoadCommand.
        final AvatarLoader fetcher = new AvatarLoader()
        {
            private Date expiredDate = null;

            @Override
            public boolean isCacheable()
            {
                return false;
            }

            @Override
            public Date getExpiration()
            {
                return null;

            }

            // The command writes the response into buffer, and success means a status of OK.
            @Override
            public boolean fetch(String remoteUrl, ByteArrayOutputStream buffer, Context context, int reqWidth, int reqHeight)
            {
                MailApplication app = (MailApplication) context.getApplicationContext();
                AvatarLoadCommand avatarCommand = new AvatarLoadCommand(buffer, context, app.getMailboxContext(), remoteUrl);
                ServerCommand.createRequest(context, app.getMailboxContext(), avatarCommand).execute();

                return avatarCommand.getStatus() == ServerRequest.Status.OK;
            }


        };

        loadImageWithFetcher(new AccountInfo(url), imageTarget, reqWidth, reqHeight, fetcher, context);
    }

    public void loadFromMediaStore(final String path, AvatarImageTarget imageTarget, int reqWidth, int reqHeight, Context context)
    {
        // The key is the file path, and MediaStoreFetcher produces the bytes.
        loadImageWithFetcher(new AccountInfo(path), imageTarget, reqWidth, reqHeight, new MediaStoreFetcher(), context);
    }

    /**
     * The three entry points differ in the current account passed along: none here, the logged-in
     * login in the next one, and in the third a caller-supplied URL instead of one built from the
     * account name.
     */
    public void displayAvatar(ImageView imageView, String accountName, String login, int size, Context context)
    {
        displayAvatarInternal(imageView, accountName, login, size, context, null);
    }

    public void displayAvatarForCurrentAccount(ImageView imageView, String accountName, String login, int size, Context context)
    {
        displayAvatarInternal(imageView, accountName, login, size, context, getCurrentLogin(context));
    }

    public void displayAvatarForAccount(ImageView imageView, String accountName, String login, int size, Context context, final String avatarUrl)
    {
        displayAvatarUrl(imageView, accountName, login, size, context, getCurrentLogin(context), avatarUrl);
    }

    private void displayAvatarInternal(ImageView imageView, String accountName, String login, int size, Context context, final String currentAccount)
    {
        if (context != null)
        {
            String avatarUrl = AvatarUrlCreator.createAvatarUrl(context, accountName, login, size);
            displayAvatarUrl(imageView, accountName, login, size, context, currentAccount, avatarUrl);
        }
    }

    /**
     * With a null URL the placeholder is shown at once and nothing is loaded. Otherwise the
     * placeholder is set on the target so the AsyncDrawable shows it during the load, and size is
     * used for both the requested width and height.
     */
    private void displayAvatarUrl(ImageView imageView, String accountName, String login, int size, Context context, final String currentAccount, String avatarUrl)
    {
        if (context != null)
        {
            if(avatarUrl == null)
            {
                imageView.setImageDrawable(new BitmapDrawable(resources, loadingBitmap));
            }
            else
            {
                AccountInfo accountInfo = new AccountInfo(avatarUrl, accountName, login, size, currentAccount);
                AvatarImageTarget avatarImageTarget = new AvatarImageTarget(imageView);
                avatarImageTarget.setBitmap(loadingBitmap);
                loadImageWithFetcher(accountInfo, avatarImageTarget, size, size, new AvatarLoaderImpl(accountInfo), context);
            }
        }
    }

    /**
     * Returns null when there is no mailbox context or it has no profile.
     */
    private String getCurrentLogin(Context context)
    {
        MailApplication app = (MailApplication) context.getApplicationContext();
        return (app.getMailboxContext() != null && app.getMailboxContext().getProfile() != null) ? app.getMailboxContext().getProfile().getLogin() : null;
    }

    /**
     * The given bitmap serves as the placeholder, and a null loader is passed through to
     * processBitmap.
     */
    public void displayBitmap(ImageView imageView, String path, int size, Context context, Bitmap bitmap)
    {
        AccountInfo accountInfo = new AccountInfo(path);
        AvatarImageTarget avatarImageTarget = new AvatarImageTarget(imageView);
        avatarImageTarget.setBitmap(bitmap);
        loadImageWithFetcher(accountInfo, avatarImageTarget, size, size, null, context);
    }

    /**
     * Loader that turns a local file path into JPEG bytes, using a media-store thumbnail when the
     * file is indexed there.
     */
    private static class MediaStoreFetcher implements AvatarLoader
    {

        @Override
        public boolean isCacheable()
        {
            return false;
        }

        @Override
        public Date getExpiration()
        {
            return null;
        }

        /**
         * Looks up the image row whose DATA column equals path and widens the first row's id from
         * an int. Returns null when no row matches or the query returns no cursor.
         */
        private Long queryImageId(ContentResolver cr, String path)
        {
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?",
                    new String[]{path},
                    null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    return (long) cursor.getInt(columnIndex);
                }
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Same lookup as queryImageId, against the video table.
         */
        private Long queryVideoId(ContentResolver cr, String path)
        {
            Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=?",
                    new String[]{path},
                    null);
            try
            {
                if (c != null && c.moveToFirst())
                {
                    int columnIndex = c.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                    return (long) c.getInt(columnIndex);
                }
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
            return null;

        }

        /**
         * Tries an image thumbnail first, then a mini video thumbnail, and finally decodes the
         * file itself sampled to reqWidth by reqHeight. Whatever bitmap results is compressed as
         * JPEG at quality 100 into buffer, and the method returns false only when no bitmap was
         * produced.
         */
        @Override
        public boolean fetch(String url, ByteArrayOutputStream buffer, Context context, int reqWidth, int reqHeight)
        {
            boolean result = true;
            ContentResolver cr = context.getContentResolver();
            Bitmap image;
            BitmapFactory.Options o = new BitmapFactory.Options();
            Long atchId = queryImageId(cr, url);
            if (atchId != null)
            {
                image = ThumbnailDecoder.decode(context.getContentResolver(), atchId, o);
            } else
            {
                atchId = queryVideoId(cr, url);
                if (atchId != null)
                {
                    image = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), atchId, MediaStore.Video.Thumbnails.MINI_KIND, o);
                } else
                {
                    image = BitmapDecoder.decodeSampledBitmapFromFile(url, reqWidth, reqHeight, null);
                }
            }

            if (image != null)
            {
                image.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
            } else
            {
                result = false;
            }

            return result;
        }
    }
}
