/*
 * Sends a push message to the prefetcher through sync extras, which can hold only plain values.
 * putPush copies each field of a new mail push into its own extra, and handle rebuilds a
 * NewMailPush from those extras and passes it to onPush. The two methods must stay in step: a
 * field written in one but not read in the other is lost.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.util.gcm.NewMailPush;
import ru.pelraro.util.gcm.PushMessage;

/**
 * Only a new mail push is carried; for any other push the prefetcher gets null and drops it.
 */
public class NewMailPushPrefetcherEventHandler extends PrefetcherEventHandler {
    /**
     * Every key has the EXTRA_PUSH_ prefix, so the push's folder id does not collide with the base
     * class's EXTRA_FOLDER_ID, which createMailboxContext reads.
     */
    private static final String EXTRA_LOGIN = "EXTRA_PUSH_LOGIN";
    private static final String EXTRA_EVENT_ID = "EXTRA_PUSH_EVENT_ID";
    private static final String EXTRA_COUNTER = "EXTRA_PUSH_COUNTER";
    private static final String EXTRA_TIMESTAMP = "EXTRA_PUSH_TIMESTAMP";
    private static final String EXTRA_SENDER = "EXTRA_PUSH_SENDER";
    private static final String EXTRA_TEXT = "EXTRA_PUSH_TEXT";
    private static final String EXTRA_FOLDER_ID = "EXTRA_PUSH_FOLDER_ID";
    private static final String EXTRA_LAST_ACCOUNT = "EXTRA_PUSH_LAST_ACCOUNT";
    private static final String EXTRA_LAST_CONTACT = "EXTRA_PUSH_LAST_CONTACT";
    private static final String EXTRA_SUBJECT = "EXTRA_PUSH_SUBJECT";

    public NewMailPushPrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    /**
     * For any other PushMessage subtype nothing is written, so handle later finds no login key.
     */
    public static void putPush(Bundle extras, PushMessage pushMessage) {
        if (pushMessage instanceof NewMailPush) {
            NewMailPush push = (NewMailPush) pushMessage;
            // The login key is the marker handle looks for; putString stores the key even when
            // login is null.
            extras.putString(EXTRA_LOGIN, push.login);
            extras.putInt(EXTRA_EVENT_ID, push.eventId);
            extras.putInt(EXTRA_COUNTER, push.counter);
            extras.putLong(EXTRA_TIMESTAMP, push.timestamp);
            extras.putString(EXTRA_SENDER, push.sender);
            extras.putString(EXTRA_TEXT, push.text);
            extras.putLong(EXTRA_FOLDER_ID, push.folderId);
            extras.putString(EXTRA_LAST_ACCOUNT, push.lastAccount);
            extras.putString(EXTRA_LAST_CONTACT, push.lastContact);
            extras.putString(EXTRA_SUBJECT, push.subject);
        }
    }

    @Override
    public void handle() {
        NewMailPush push = null;
        // Only the presence of the login key is checked, so a push whose login was null is still
        // rebuilt.
        if (mExtras.containsKey(EXTRA_LOGIN)) {
            push = new NewMailPush();
            push.login = mExtras.getString(EXTRA_LOGIN);
            // A missing int or long extra reads back as 0.
            push.eventId = mExtras.getInt(EXTRA_EVENT_ID);
            push.counter = mExtras.getInt(EXTRA_COUNTER);
            push.timestamp = mExtras.getLong(EXTRA_TIMESTAMP);
            push.sender = mExtras.getString(EXTRA_SENDER);
            push.text = mExtras.getString(EXTRA_TEXT);
            push.folderId = mExtras.getLong(EXTRA_FOLDER_ID);
            push.lastAccount = mExtras.getString(EXTRA_LAST_ACCOUNT);
            push.lastContact = mExtras.getString(EXTRA_LAST_CONTACT);
            push.subject = mExtras.getString(EXTRA_SUBJECT);
        }
        // When no push was stored, this passes null.
        mPrefetcher.onPush(push);
    }
}
