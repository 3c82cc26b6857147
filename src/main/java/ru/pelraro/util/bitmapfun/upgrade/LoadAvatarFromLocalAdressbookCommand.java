/*
 * Loads the photo of the device contact whose email equals the account's email and streams it into
 * a given output. onExecute() resolves the email to a contact id through the contacts provider,
 * opens that contact's photo, copies the bytes and sets status OK. A missing contact, missing
 * photo, invalid email or read error sets ERROR instead. getExpirationDate() gives a time one day
 * after the moment it is called.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.StatusCommand;

@Log.LogConfig(level = Log.Level.D, tag = "LoadAvatarFromLocalAdressbookCommand")
public class LoadAvatarFromLocalAdressbookCommand extends StatusCommand {

    private final Context context;
    private static final Log LOG = Log.forClass(LoadAvatarFromLocalAdressbookCommand.class);
    /**
     * copyToOutput closes this stream after copying, whether or not the copy finished.
     */
    private OutputStream output;
    private final AccountInfo account;
    private static final int MAX_RETRIES = 1;

    public LoadAvatarFromLocalAdressbookCommand(OutputStream output, Context context, AccountInfo account) {
        this.context = context;
        this.output = output;
        this.account = account;
    }

    @Override
    protected void onExecute() {
        try {
            long contactId = getContactId();
            // openContactPhotoInputStream returns null when the contact has no photo, which ends
            // in ERROR below.
            InputStream fd = openContactPhoto(contactId);
            if (fd != null) {
                copyToOutput(fd);
                setStatus(ServerRequest.Status.OK);
            } else {
                setStatus(ServerRequest.Status.ERROR);
            }
        } catch (ContactNotFoundException e) {
            setStatus(ServerRequest.Status.ERROR);
        } catch (IOException e) {
            setStatus(ServerRequest.Status.ERROR);
        } catch(IllegalArgumentException e) {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        // Reuses the credential check with a fixed non-empty password alongside the email. A null
        // or empty email is rejected before that call.
        return Authenticator.isValidCredentials(email, "noempty_password");
    }

    protected long getContactId() throws ContactNotFoundException, IllegalArgumentException {
        if(!isValidEmail(account.getEmail())) {
            throw new IllegalArgumentException("invalid email:" + account.getEmail());
        }

        // Uri.encode escapes the email as one path segment of the email lookup URI, and only the
        // first row's CONTACT_ID is used.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(account.getEmail()));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Data.CONTACT_ID}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            // Closing in finally releases the cursor on the return path too. A null cursor or an
            // empty result falls through to ContactNotFoundException.
            if (cursor != null) {
                cursor.close();
            }
        }
        throw new ContactNotFoundException("not find id for this email:" + account.getEmail());
    }

    private InputStream openContactPhoto(long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
    }

    private void copyToOutput(InputStream fd) throws IOException {
        try {
            int c;
            // Copies one byte per read() call until read() returns -1 at end of stream.
            while ((c = fd.read()) != -1) {
                output.write(c);
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fd != null) {
                    fd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Date getExpirationDate() {
        // Returns now plus one calendar day, so a call at 10:00 on one day returns 10:00 the next
        // day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }


    public static class ContactNotFoundException extends Exception {
        public ContactNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }
}
