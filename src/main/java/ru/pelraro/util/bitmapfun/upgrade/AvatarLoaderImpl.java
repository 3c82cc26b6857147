/*
 * Fetches one avatar's bytes into a caller's buffer, from the mail server and in one case from the
 * device address book, and records an expiration date and whether the result may be cached.
 * fetch() runs the server command into a private buffer and then picks which buffer to copy into
 * the output. getExpiration() and isCacheable() report what fetch() left in the two fields, so
 * they are meant to be called after it.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AvatarLoadCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

class AvatarLoaderImpl implements AvatarLoader {

    private final AccountInfo account;
    /**
     * Assigned only by fetch(). It stays null until a path that sets it runs, and getExpiration()
     * throws while it is null.
     */
    private Date expiredDate = null;
    /**
     * Becomes true only after an address-book fetch succeeds. No shown code sets it back to false
     * on this instance.
     */
    private boolean loaded = false;

    AvatarLoaderImpl(AccountInfo account) {
        this.account = account;
    }

    private AvatarLoadCommand executeServerRequest(String avatarEmail, Context context, ByteArrayOutputStream output, MailboxContext mailboxContext) {
        final AvatarLoadCommand command;
        // With an account object, the command is wrapped in a server request and run through it.
        // Without one, an anonymous subclass makes authorizeConnection a no-op and the command
        // runs directly. Either way the same command is returned, so the caller can read its
        // status.
        if (account.getAccount() != null) {
            command = new AvatarLoadCommand(output,
                context, mailboxContext, avatarEmail);
            ServerCommand.createRequest(context, mailboxContext, command).execute();
        } else {
            command = new AvatarLoadCommand(output, context,
                    mailboxContext, avatarEmail) {
                @Override
                protected void authorizeConnection(URLConnection connection)
                        throws ServerCommandBase.BadSessionException {
                    // do nothing - connection not be authorized
                }
            };
            command.execute();
       }
       return command;
    }

    private LoadAvatarFromLocalAdressbookCommand loadFromAddressBook(Context context, ByteArrayOutputStream output) {
        LoadAvatarFromLocalAdressbookCommand command= new LoadAvatarFromLocalAdressbookCommand(output, context, account);
        command.execute();
        return command;
    }


    @Override
    public boolean fetch(String avatarEmail, ByteArrayOutputStream output, Context context, int maxW, int maxH) {
        boolean result = true;
        MailApplication application = (MailApplication) context.getApplicationContext();
        final ByteArrayOutputStream serverOutputStream = new ByteArrayOutputStream();
        AvatarLoadCommand command = executeServerRequest(avatarEmail, context, serverOutputStream, application.getMailboxContext());
        // The status is read once, right after the first run, and the later executeWithRetries()
        // call does not change this local value.
        boolean statusOk = command.getStatus() == ServerRequest.Status.OK;
        // The address-book branch is tried only when the first run reported OK yet
        // executeWithRetries() returns false. In every other case control goes on to the server
        // result below.
        if(!command.executeWithRetries() && statusOk) {
            final ByteArrayOutputStream outputFromAddressBook = new ByteArrayOutputStream();
            LoadAvatarFromLocalAdressbookCommand loadAvatarFromLocalAdressbookCommand = loadFromAddressBook(context, outputFromAddressBook);
            if(loadAvatarFromLocalAdressbookCommand.getStatus() == ServerRequest.Status.OK
                    && copyWithFallback(output, serverOutputStream, outputFromAddressBook)) {
                expiredDate = loadAvatarFromLocalAdressbookCommand.getExpirationDate();
                loaded = true;
                return result;
            }
        }
        // If the first status was OK, the server bytes are copied and the date comes from
        // handleBadSession(). If it was not OK, the result is false and both fields keep their
        // earlier values.
        if(statusOk) {
            expiredDate = command.handleBadSession();
            if(!copyBuffer(output, serverOutputStream)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Copies the whole source buffer into output and then closes both. Closing a
     * ByteArrayOutputStream has no effect, so the caller can still read output afterwards. Returns
     * false only if writeTo throws.
     */
    private boolean copyBuffer(ByteArrayOutputStream output, ByteArrayOutputStream serverOutputStream) {
        boolean result = true;
        try {
            serverOutputStream.writeTo(output);
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (serverOutputStream != null) {
                    serverOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Works like copyBuffer, but copies the address-book buffer; the server buffer is only closed,
     * not copied.
     */
    private boolean copyWithFallback(ByteArrayOutputStream output, ByteArrayOutputStream serverOutputStream, ByteArrayOutputStream outputFromAddressBook) {
        boolean result = true;
        try {
            outputFromAddressBook.writeTo(output);
        }
        catch (IOException e) {
            result = false;
        } finally {
            try {
                if (serverOutputStream != null) {
                    serverOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputFromAddressBook != null) {
                    outputFromAddressBook.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public Date getExpiration() {
        if(expiredDate != null) {
            return expiredDate;
        }
        // Thrown when no fetch has set a date yet, including after a fetch that returned false
        // before assigning one.
        throw new IllegalStateException("run getExpiredDate() if load status == ok");
    }

    @Override
    public boolean isCacheable() {
        return loaded;
    }

}
