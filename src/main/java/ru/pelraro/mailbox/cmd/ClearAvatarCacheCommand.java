/*
 * Queries the content provider for every AccountInfo row whose avatar email equals the login,
 * builds an AccountInfo per row, and passes the list to the application's image loader to drop
 * from its cache.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.util.bitmapfun.upgrade.AccountInfo;

/**
 * Drops the cached avatar images of one account, so they are loaded again.
 */
public class ClearAvatarCacheCommand extends Command {

    private final Context context;
    private final String login;

    public ClearAvatarCacheCommand(Context context, String login) {
        this.context = context;
        this.login = login;
    }

    @Override
    protected void onExecute() {
        List<AccountInfo> cached = new ArrayList<AccountInfo>();
        Cursor cursor = context.getContentResolver().query(AccountInfo.CONTENT_URI, null,
                AccountInfo.COLUMN_AVATAR_EMAIL + "=?", new String[]{login}, null);
        // A null cursor leaves the list empty; removeFromCache is still called, with no entries.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    cached.add(AccountInfo.fromCursor(cursor, context));
                }
            } finally {
                // Closed in finally, so a failing fromCursor does not leave the cursor open.
                cursor.close();
            }
        }
        ((MailApplication) context.getApplicationContext()).getImageLoader().removeFromCache(cached);
    }
}
