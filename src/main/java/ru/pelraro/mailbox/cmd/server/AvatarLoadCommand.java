/*
 * Streams a response body, such as an image, into a caller-supplied OutputStream. When the
 * response is handled, it records a cache expiry date and whether the X-Icon_Type header marks the
 * response as an avatar. The request goes to exactly the URL given, not to the URL the base class
 * builds. Callers run execute, then read the expiry through handleBadSession and the avatar flag
 * through executeWithRetries. Both stay null or false until handleResult has run.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.mailbox.content.MailboxContext;

public class AvatarLoadCommand extends GzipServerCommand
{
    private static final String EXPIRES_HEADER = "Expires";
    private static final String ICON_TYPE_HEADER = "X-Icon_Type";
    private static final String AVATAR_TYPE = "avatar";
    /**
     * Days added to the current time when the server gives no usable future expiry.
     */
    private static final int DEFAULT_EXPIRY_DAYS = 2;

    private final String url;
    /**
     * Receives the raw body; readBody closes it once copying ends, so one stream serves a single
     * execution.
     */
    private OutputStream outputStream;
    private boolean avatar;
    private Date expiryDate;

    public AvatarLoadCommand(OutputStream outputStream, Context context, MailboxContext mailContext, String url)
    {
        super(context, mailContext);
        this.url = url;
        this.outputStream = outputStream;
    }

    /**
     * Both values are taken from the connection's headers; the Response argument itself is not
     * inspected.
     */
    @Override
    protected void handleResult(Response response)
    {
        expiryDate = fetchResponse();
        avatar = hasAvatarHeader();
    }

    // Falls back to the default expiry when the header is missing, unparsable or not later than today
    private Date fetchResponse()
    {
        String expiresHeaderValue = getConnection().getHeaderField(EXPIRES_HEADER);
        Date result;
        if (expiresHeaderValue != null)
        {
            // This is an HTTP-date pattern with Locale.US, so English day and month names parse
            // whatever the device locale is.
            SimpleDateFormat urlDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            try
            {
                Date expiresHeaderDate = urlDateFormat.parse(expiresHeaderValue);
                Date now = new Date();
                // For example, a header three days ahead is returned unchanged, while one later
                // today counts as the same day and yields now plus two days.
                if (expiresHeaderDate.before(now) || isSameDay(expiresHeaderDate, now))
                {
                    result = openResponseStream();
                }
                else
                {
                    result = expiresHeaderDate;
                }
            }
            catch (ParseException e)
            {
                result = openResponseStream();
            }
        }
        else
        {
            result = openResponseStream();
        }
        return result;
    }

    /**
     * Returns now plus DEFAULT_EXPIRY_DAYS in the default calendar; for example, a call at 10:00
     * yields 10:00 two days later.
     */
    private Date openResponseStream()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, DEFAULT_EXPIRY_DAYS);
        return cal.getTime();
    }

    /**
     * Returns the expiry computed in handleResult, or null before it has run.
     */
    public Date handleBadSession()
    {
        return expiryDate;
    }

    private boolean hasAvatarHeader()
    {
        String iconType = getConnection().getHeaderField(ICON_TYPE_HEADER);
        return AVATAR_TYPE.equals(iconType);
    }

    /**
     * Returns true only when X-Icon_Type equals "avatar" exactly; it is false when the header is
     * absent or handleResult has not run.
     */
    public boolean executeWithRetries()
    {
        return avatar;
    }

    @Override
    protected boolean shouldHandleResult()
    {
        return false;
    }

    /**
     * Copies the body byte by byte into outputStream, then closes both streams whatever happens,
     * printing any close failure. The empty array is returned because the data lives in the
     * caller's stream.
     */
    @Override
    protected byte[] readBody(InputStream stream) throws IOException
    {
        try
        {
            int c;
            while ((c = stream.read()) != -1)
            {
                outputStream.write(c);
            }
        }
        finally
        {
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return new byte[0];
    }

    @Override
    protected Uri buildUri(Uri.Builder builder)
    {
        // Ignores the prepared builder and parses the stored URL as is, so no path or query from
        // the builder is added.
        Uri uri = Uri.parse(url);
        return uri;
    }

    /**
     * Compares calendar days in the device's default time zone; a null argument throws
     * IllegalArgumentException.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Era, year and day of year together identify a day; for example, 23:59 and 00:01 the next
        // morning differ in day of year and give false.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }
}
