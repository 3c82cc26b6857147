/*
 * Receives GCM callbacks for the app, with sender ids taken from a string resource. `c` sends push
 * settings for the current mailbox profile when one exists. `b` and `d` do nothing. `onMessage`
 * parses the incoming push and, for a known account, requests a content sync whose bundle marks
 * the event as a push and carries the message. It then starts whatever service intent the message
 * builds.
 */
package ru.pelraro.util.gcm;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.PrefetcherStateListener;
import ru.pelraro.syncadapter.prefetcher.NewMailPushPrefetcherEventHandler;

@Log.LogConfig(tag = "GCMIntentService", level = Log.Level.V)
public class GCMIntentService extends GCMBaseIntentService
{

	private final static Log log = Log.forClass(GCMIntentService.class);

	public GCMIntentService(){

	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[]{ context.getString(R.string.push_sender_id) };
	}

	@Override
	protected void b(Context context, String id) {
	}


	@Override
	protected void c(Context context, String regid) {
		// The profile comes from the application's mailbox context; with no active profile nothing
		// is sent.
		MailboxProfile profile = ((MailApplication) getApplicationContext()).getMailboxContext().getProfile();
		if(profile != null){
			SendSettingsIntents.registerAccount(context, profile);
		}
	}

	@Override
	protected void d(Context context, String id) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// A null result means the intent held no usable push, and the message is dropped.
		PushMessage pushMessage = PushProcessor.parsePushMessage(GCMIntentService.this, intent);
		if(pushMessage != null){
            // This can be null, for example for a `CountPush`, which has no service class.
            Intent nextIntent = pushMessage.createIntent(context);
            // A sync is requested only when the login is both registered in the Android account
            // manager and known to the app's data manager.
            if (PrefetcherStateListener.isAccountExistInAccountManager(context, pushMessage.login) && hasAccount(pushMessage.login, context)) {
                Account acc = new Account(pushMessage.login, "com.my.mail");
                Bundle bundle = new Bundle();
                PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.PUSH, bundle);
                NewMailPushPrefetcherEventHandler.putPush(bundle, pushMessage);
                // The bundle carries the PUSH event type and the message, so the sync run can tell
                // that a push started it.
                ContentResolver.requestSync(acc, "com.my.mailbox.content", bundle);
            }

			// Starting the service does not depend on whether a sync was requested above.
			if (nextIntent != null) {
				context.startService(nextIntent);
			}
		}

	}

    private static boolean hasAccount(String login, Context context) {
        return ((MailApplication) context.getApplicationContext()).getDataManager().getAccount(login) != null;
    }
}
