/*
 * Shared base for server command instrumentation tests. Before each test it registers a primary
 * account from getLogin/getPassword, which subclasses may override, and a secondary account from
 * the mutable test credentials. It removes any stale copy first and wraps each profile in a
 * MockMailContext. Subclasses then call authorize to get a session and run commands against
 * getMailboxContext(). Helpers list, find and load messages and send a test mail. tearDown removes
 * only the primary account.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.test.InstrumentationTestCase;

import java.io.IOException;
import java.util.ArrayList;

import junit.framework.Assert;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.util.TestDataLoader;

@Log.LogConfig(level = Log.Level.D, tag = "ServerCommandTestBase")
public abstract class ServerCommandTestBase extends InstrumentationTestCase {

    private final static Log log = Log.forClass(ServerCommandTestBase.class);

    /**
     * Primary profile built in setUp; it is null after tearDown.
     */
    private MailboxProfile profile;

    @SuppressWarnings("UnusedDeclaration")
    private MailboxProfile secondaryProfile;

    /**
     * Account for the primary login; addAccount and removeAccount build their own Account objects
     * and do not use this one.
     */
    private Account account;

    /**
     * Context used by the message helpers and returned by getMailboxContext; setContext replaces
     * it.
     */
    private MailboxContext mailContext;

    private MailboxContext secondaryContext;

    @SuppressWarnings("UnusedDeclaration")
    private long pendingId;

    /**
     * Static, so it is loaded once when the class initialises and shared by every subclass.
     */
    protected static TestDataLoader testAccounts;

    static {
        initTestAccounts();
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        profile = new MailboxProfile(getLogin(), getPassword());
        profile.setType(ru.pelraro.auth.Authenticator.Type.DEFAULT);
        account = new Account(profile.getLogin(), "com.my.mail");
        // Remove-then-add gives each test a freshly registered account, without user data or
        // tokens from earlier runs.
        removeAccount(profile);
        addAccount(profile);

        mailContext = new MockMailContext(getProfile(), 0);

        secondaryProfile = new MailboxProfile(testAccounts.getMutableAccount().getUserName(), testAccounts.getMutableAccount().getPassword());
        secondaryProfile.setType(ru.pelraro.auth.Authenticator.Type.DEFAULT);
        // When a subclass's getLogin returns the mutable account, both profiles share one login.
        // In that case this pair removes and re-adds the account registered just above.
        removeAccount(secondaryProfile);
        addAccount(secondaryProfile);
        secondaryContext = new MockMailContext(secondaryProfile, 0);
        // Blocks until the target's main thread is idle before the test body starts.
        getInstrumentation().waitForIdleSync();
    }

    @Override
    public void tearDown() throws Exception {
        // Only the primary account is removed; the secondary stays until the next setUp removes
        // and re-adds it.
        removeAccount(profile);
        profile = null;
        super.tearDown();
    }

    /**
     * Minimal MailParamsCommand for one message id; handleBadSession returns that id unchanged.
     */
    public static class ServerCommandStub extends MailParamsCommand {

        public ServerCommandStub(Context context, MailboxContext mailboxContext, String messageId) {
            super(context, mailboxContext, messageId);
        }

        public String handleBadSession() {
            return messageId;
        }
    }

    /**
     * Lists folder 500001 and asserts OK. It returns the first listed message id, or null when the
     * folder is empty.
     */
    protected String loadMessageId() {
        CheckNewEmailsCommand messagesCommand = loadMessages(500001);
        Assert.assertEquals(ServerRequest.Status.OK, messagesCommand.getStatus());
        return messagesCommand.getMessages().size() > 0 ? messagesCommand.getMessages().get(0).getId() : null;
    }

    protected boolean isMyMailPackage() {
        return getInstrumentation().getTargetContext().getPackageName().equals("com.my.mail");
    }

    protected boolean isMailAppPackage() {
        return getInstrumentation().getTargetContext().getPackageName().equals("ru.pelraro.mailapp");
    }

    /**
     * Registers the profile under account type "com.my.mail", with its order number and type as
     * string user data. It does nothing if an account with that login already exists. A false
     * result from addAccountExplicitly fails the test.
     */
    protected void addAccount(MailboxProfile profile) {
        final Context ctx = getInstrumentation().getTargetContext();
        AccountManager am = AccountManager.get(ctx);
        if (!hasAccount(profile.getLogin())) {
            Bundle b = new Bundle();
            b.putString("order_number", String.valueOf(profile.getOrderNumber()));
            b.putString("type", profile.getType().toString());
            final Account account = new Account(profile.getLogin(), "com.my.mail");
            final boolean result = am.addAccountExplicitly(account, profile.getPassword(), b);
            assertTrue(result);
        }
    }

    /**
     * Tags the account with mark_to_remove user data, then blocks on the removal future. A
     * cancellation, IO or authenticator error leaves removeResult false, so it surfaces as a
     * failed assertion rather than an exception.
     */
    protected void removeAccount(MailboxProfile profile) {
        if (hasAccount(profile.getLogin())) {
            Account account = new Account(profile.getLogin(), "com.my.mail");
            AccountManager am = AccountManager.get(getInstrumentation().getTargetContext());
            am.setUserData(account, "mark_to_remove", "remove_it");
            AccountManagerFuture<Boolean> future = am.removeAccount(account, null, null);
            boolean removeResult = false;
            try {
                removeResult = future.getResult().booleanValue();
            } catch (OperationCanceledException e) {
            } catch (IOException e) {
            } catch (AuthenticatorException e) {
            }
            assertTrue(removeResult);
        }
    }

    protected MailboxProfile getProfile() {
        return profile;
    }

    protected MailboxProfile getSecondaryProfile() {
        return secondaryProfile;
    }

    protected Account getAccount() {
        return account;
    }

    /**
     * Scans every message in the folder without stopping early. If several messages share the id,
     * the last one wins, and null means no match. The list status is not checked.
     */
    protected MailMessage findMessage(int folderId, String messageId) {
        MailMessage targetMessage = null;
        for (MailMessage message1 : loadMessages(folderId).getMessages()) {
            if (message1.getId().equals(messageId)) {
                targetMessage = message1;
            }
        }
        return targetMessage;
    }

    /**
     * Fetches the message with GetMailMessageCommand and asserts OK before returning its content.
     */
    protected MailMessageContent loadContent(String messageId) {
        GetMailMessageCommand getMailMessageCommand = new GetMailMessageCommand(getInstrumentation().getTargetContext(), getMailboxContext(), messageId, false);
        getMailMessageCommand.execute();
        assertEquals(ServerRequest.Status.OK, getMailMessageCommand.getStatus());
        return getMailMessageCommand.getContent();
    }

    /**
     * Requests a folder listing with 0 and 60 as the next two arguments. It does not check the
     * status: loadMessageId asserts it, while findMessage and getFirstMessageId do not.
     */
    protected CheckNewEmailsCommand loadMessages(int folderId) {
        CheckNewEmailsCommand messagesCommand =
                new CheckNewEmailsCommand(getInstrumentation().getTargetContext(), mailContext, folderId, 0, 60);
        messagesCommand.execute();
        return messagesCommand;
    }

    /**
     * Stores a token for the login in AccountManager directly, with no server request.
     */
    protected void setAuthToken(final String login, final String authTokenType, final String authToken) {
        final Context context = getInstrumentation().getTargetContext();
        AccountManager am = AccountManager.get(context);
        am.setAuthToken(new Account(login, "com.my.mail"), authTokenType, authToken);
    }

    /**
     * Default sign-in through the LEGACY strategy for the primary profile; subclasses override it
     * to use TORNADO_MPOP.
     */
    protected void authorize() {
        final Context context = getInstrumentation().getTargetContext();
        ((ru.pelraro.mailbox.cmd.Command) Authorization.Api.LEGACY.getStrategy().createRequest(context, getProfile())).execute();
    }

    /**
     * Forces the given profile's type to DEFAULT and removes the current primary account by its
     * login. It then registers the given profile, so the account is recreated when both share a
     * login.
     */
    protected void resetAccount(MailboxProfile profile) {
        profile.setType(ru.pelraro.auth.Authenticator.Type.DEFAULT);
        removeAccount(getProfile());
        addAccount(profile);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setContext(MailboxContext context) {
        mailContext = context;
    }

    protected MailboxContext getMailboxContext() {
        return mailContext;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected MailboxContext getSecondaryContext() {
        return secondaryContext;
    }

    protected String getLogin() {
        return testAccounts.getCurrentAccount().getUserName();
    }

    protected String getPassword() {
        return testAccounts.getCurrentAccount().getPassword();
    }

    /**
     * Exact, case-sensitive match against accounts of type "com.my.mail"; the loop stops at the
     * first match.
     */
    private boolean hasAccount(String login) {
        AccountManager am = AccountManager.get(getInstrumentation().getTargetContext());
        Account[] accounts = am.getAccountsByType("com.my.mail");
        boolean result = false;
        for (Account account : accounts) {
            if (account.name.equals(login)) {
                result = true;
                break;
            }
        }
        return result;
    }

    protected void sendTestMail() {
        final SendMailParameters.Builder builder = new SendMailParameters.Builder();
        // Sends a mail with no attachments and an empty captcha from the primary login to itself.
        final SendMailParameters params = builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>()))
                .setProgressHandler(new Handler()).setMessageBody("body").setSubject("subject").setCaptcha("")
                .setTo(getLogin()).build(
                        getInstrumentation().getTargetContext(),
                        getMailboxContext());

        params.getCommand().execute();
        // The 500 ms pause gives the message time to appear before later folder listings. The send
        // status is not checked.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            //ignore
        }
    }

    protected String getFirstMessageId() {
        // Takes the first message listed in folder 0. It throws IndexOutOfBoundsException when
        // that listing is empty, whereas loadMessageId returns null.
        return loadMessages(0).getMessages().get(0).getId();
    }

    public static void initTestAccounts() {
        // A loading failure is only logged, leaving testAccounts null. Credential getters then
        // throw NullPointerException.
        try {
            testAccounts = new TestDataLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
