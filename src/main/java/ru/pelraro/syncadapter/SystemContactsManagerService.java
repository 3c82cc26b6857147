/*
 * Background service that turns system-address-book merging on or off for all mail accounts,
 * according to the intent's action.
 */
package ru.pelraro.syncadapter;

import android.app.IntentService;
import android.content.Intent;

public class SystemContactsManagerService extends IntentService {


    public final static String ACTION_ENABLE_MERGE = "enable_merge_local_contacts";
    public final static String ACTION_DISABLE_MERGE = "disable_merge_local_contacts";

    public SystemContactsManagerService() {
        super("SystemContactsManagerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Runs on the IntentService worker thread, one intent at a time; actions other than the
        // two constants are ignored.
        if (action.equals(ACTION_ENABLE_MERGE)) {
            MergeContactsWithAccounts.syncAll(this, true);
        } else if (action.equals(ACTION_DISABLE_MERGE)) {
            MergeContactsWithAccounts.syncAll(this, false);
        }
    }
}
