/*
 * Supplies the app-specific settings that BaseAdmanService needs. These are the database helper
 * held by the application, an hourly reload gate stored in default shared preferences, and a
 * sections URL. That URL is built from a preference-backed scheme and host, the slot, and the
 * names of this app's accounts.
 */
package ru.pelraro.adman;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.adman.database.DatabaseHelper;

public class AdmanService extends BaseAdmanService
{
    private static final String TAG = AdmanService.class.getSimpleName();

    public AdmanService()
    {
        super();
    }

    @Override
    protected DatabaseHelper getDatabase()
    {
        return ((MailApplication) getApplicationContext()).getAdmanDataBaseHelper();
    }

    @Override
    protected boolean isLoadingRequired()
    {
        long adman_loading_time = PreferenceManager.getDefaultSharedPreferences(this).getLong("adman_loading_time_key", 0);
        // Loading is due once more than one hour has passed since the saved time and the feature
        // resource flag is on. With no saved time the default 0 makes the gap huge, so the first
        // run loads at once.
        return (System.currentTimeMillis() - adman_loading_time > DateUtils.HOUR_IN_MILLIS) && getResources().getBoolean(R.bool.adman_enable);
    }

    @Override
    protected void saveLoadingTime()
    {
        // commit() writes synchronously; BaseAdmanService calls this from its IntentService worker
        // thread.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("adman_loading_time_key", System.currentTimeMillis()).commit();
    }

    @Override
    protected Uri.Builder buildSectionsUrl()
    {
        Uri.Builder builder = new PreferenceUriBuilder(this, "adman", R.string.adman_default_scheme, R.string.adman_default_host).getUriBuilder();
        builder.appendPath("mobile").appendPath(getSlot());
        String emails = getAccountEmails();
        // The parameter is added even when there are no accounts, with an empty value.
        builder.appendQueryParameter("email", emails);
        return builder;
    }

    private String getAccountEmails()
    {
        StringBuilder sb = new StringBuilder();
        AccountManager accMgr = AccountManager.get(this);
        Account[] accounts = accMgr.getAccountsByType("com.my.mail");
        // Имена всех аккаунтов через запятую
        for (int i = 0; i < accounts.length; i++)
        {
            // The separator goes before every name but the first, so accounts named a and b give
            // "a,b".
            if (sb.length() > 0)
                sb.append(",");
            sb.append(accounts[i].name);
        }
        return sb.toString();
    }

    @Override
    public String getInstallTrackerAppId() {
        return getString(R.string.adman_install_tracker_app_id);
    }

    @Override
    protected String getSlot()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A slot saved under adman_slot_key wins; otherwise the default slot resource is used.
        return prefs.getString("adman_slot_key", getString(R.string.adman_default_slot));
    }
}
