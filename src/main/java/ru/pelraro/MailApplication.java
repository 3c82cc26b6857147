/*
 * Sets up app-wide services when the process starts and hands shared objects to the rest of the
 * app. A static block maps themes first. onCreate then, in order, requests GCM registration when
 * needed, installs the crash listener, builds the data manager, sets the HTTPS socket factory and
 * keep-alive, creates the lifecycle tracker, clears an old preference, opens the ad database,
 * loads ad sections, saves a snippet length and starts the push token checker. The data manager,
 * image loader and crash listener are made lazily on the first getter call.
 */
package ru.pelraro;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMTokenChecker;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.hockeyapp.android.b_2;
import net.hockeyapp.android.c_2;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.PreferenceInit;

import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.database.DatabaseHelper;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.bitmapfun.upgrade.ImageCacheFragment;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.util.gcm.GcmUtil;

/**
 * Level V lets every message level through; the tag falls back to the annotation default.
 */
@Log.LogConfig(level = Log.Level.V)
public class MailApplication extends Application {
    public static final Log LOG = Log.forClass(MailApplication.class);

    public static final String EXTRA_LOGIN = "account_login";
    public static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";
    public static final String PREF_KEY_SHOW_TUTORIAL_EDIT_MODE = "tutorial_edit_menu_key";

    private CommonDataManager mDataManager;
    private MailImageLoader mImageLoader;
    private boolean mIsActivityVisibleNow;

    private boolean mIsFolderLoginAlreadyRequested;
    private ActivityLifecycleTracker lifecycleHandler;

    private DatabaseHelper mAdmanDataBaseHelper;

    static {
        // Runs once at class load, so these mappings exist before onCreate.
        ThemeManager.setDefaultTheme(ThemeManager.DARK);
        ThemeManager.map(ThemeManager.DARK, R.style.Mail_Theme);
        PreferenceInit.map(R.style.Mail_Preferences);

        com.flurry.android.g.f(false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate() {
        try {
            // Class.forName initializes AsyncTask, so its static state is set up on the main
            // thread, where onCreate runs; a missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // ignored
        }
        super.onCreate();
        requestGcmRegIdIfNecessary();
        checkForCrashes();
        getDataManager();// creates the data manager up front

        setUpHttpsOptionsIfNeeded();

        disableConnectionReuseIfNecessary();
        // getLifecycleHandler returns null until this line has run.
        lifecycleHandler = new ActivityLifecycleTracker();
        removeOldPreference();
        mAdmanDataBaseHelper = new DatabaseHelper(this);
        BaseAdmanService.loadSections(this);

        setSnippetLimit();
        startPushTokenChecker();
    }

    private void startPushTokenChecker() {
        // Starts the checker only if no matching PendingIntent exists yet and at least one
        // com.my.mail account is present.
        if (!isPushCheckerAlreadyStarted()
                && AccountManager.get(getApplicationContext()).getAccountsByType("com.my.mail").length > 0) {
            GCMTokenChecker.a(getApplicationContext());
        }
    }

    private boolean isPushCheckerAlreadyStarted() {
       // FLAG_NO_CREATE returns null instead of creating one, so non-null means a service
       // PendingIntent for this action with request code 0 already exists.
       return PendingIntent.getService(getApplicationContext(), 0,
               new Intent(getString(R.string.action_push_token_check)), PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void setSnippetLimit() {
        BaseSettingsActivity.saveSnippetLimit(this, getSnippetLimit());
    }

    /**
     * Twice the number of characters that fit along the longer screen side, so the value is the
     * same in both orientations, with each letter taken as text size / 2.4. Example: 24 px text
     * gives 10 px letters, and a 1280 px side gives round(2 × 128) = 256.
     */
    int getSnippetLimit() {
        float letterWidth = getResources().getDimension(R.dimen.snippet_text_size) / 2.4f;
        int screenWidth = Math.max(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels);
        return Math.round(2.0f * (screenWidth / letterWidth));
    }

    private void removeOldPreference() {
        // commit writes synchronously, so the old key is gone before onCreate goes on.
        PreferenceManager.getDefaultSharedPreferences(MailApplication.this).edit()
                .remove("tutorial_edit_menu").commit();
    }

    private void requestGcmRegIdIfNecessary() {
        // Registers only when no registration id is stored and at least one com.my.mail account
        // exists.
        if (TextUtils.isEmpty(GcmUtil.getRegistrationId(getApplicationContext()))
                && AccountManager.get(getApplicationContext()).getAccountsByType("com.my.mail").length > 0) {
            GcmUtil.ensureRegistered(getApplicationContext());
        }
    }

    public void checkForCrashes() {
        b_2.b(this, AnalyticsManager.CURRENT_BUILD.APP_ID, getCrashManager());
    }

    public c_2 getCrashManager() {
        // Built on the first call and reused, so checkForCrashes and later callers share one
        // listener.
        if (mCrashListener == null) {
            mCrashListener = new ContextCrashListener(this);
        }
        return mCrashListener;
    }

    c_2 mCrashListener;

    private static final class ContextCrashListener extends c_2 {

        /**
         * Weak so the listener does not keep the context alive; once it is collected, c() reports
         * a fixed text instead of the account.
         */
        private final WeakReference<Context> contextRef;

        public ContextCrashListener(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public String c() {
            final Context context = contextRef.get();
            // Falls back to "Unknown" when no current account login is saved.
            return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_CURRENT_ACCOUNT, "Unknown") : "Leaked crashListener";
        }

        @Override
        public boolean g() {
            return true;
        }
    }

    public ActivityLifecycleTracker getLifecycleHandler() {
        return lifecycleHandler;
    }

    private void setUpHttpsOptionsIfNeeded() {
        setUpTrustEveryCertificateOptions();
    }

    private void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive on Froyo and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static void setUpTrustEveryCertificateOptions() {
        // On success, new HttpsURLConnection instances use this context's sockets; any failure is
        // only printed and the earlier default factory stays.
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers, so server certificates are still verified
            ctx.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called only from getImageLoader, when no loader exists yet.
     */
    private void initImageLoader() {
        ImageCacheFragment.ImageCacheFragmentParams cacheParams = new ImageCacheFragment.ImageCacheFragmentParams(this, "images");
        cacheParams.setCacheSizeRatio(0.25f);

        mImageLoader = new MailImageLoader(getApplicationContext());
        mImageLoader.initCacheWithParams(cacheParams);
        mImageLoader.setLoadingResource(R.drawable.avatar);
    }

    public CommonDataManager getDataManager() {
        // If the constructor throws SQLException the field stays null, this returns null and the
        // next call retries; getMailboxContext and FolderAuthAction.getFolderId then throw
        // NullPointerException.
        if (mDataManager == null) {
            try {
                mDataManager = new DefaultDataManagerImpl(this, getLastActiveProfileLogin());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mDataManager;
    }

    private String getLastActiveProfileLogin() {
        // Null when no account login has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(MailApplication.PREF_KEY_CURRENT_ACCOUNT, null);
    }

    public MailboxContext getMailboxContext() {
        return getDataManager().getMailboxContext();
    }

    public boolean isFolderLoginAlreadyRequested() {
        return mIsFolderLoginAlreadyRequested;
    }

    public void setFolderLoginRequested(boolean requested) {
        mIsFolderLoginAlreadyRequested = requested;
    }

    public MailImageLoader getImageLoader() {
        if (mImageLoader == null) {
            initImageLoader();
        }
        return mImageLoader;
    }

    public boolean isActivityVisibleNow() {
        return mIsActivityVisibleNow;
    }

    public void setActivityVisibleNow(boolean isActivityVisibleNow) {
        mIsActivityVisibleNow = isActivityVisibleNow;
    }

    @Override
    public void superStartActivity(Intent intent, int requestCode, Bundle options) {
        // Only web-search intents get FLAG_ACTIVITY_NEW_TASK; others pass through unchanged.
        if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        super.superStartActivity(intent, requestCode, options);
    }

    /**
     * Inner class: each instance needs an enclosing MailApplication, whose flag and mailbox
     * context it uses.
     */
    public abstract class FolderAuthAction {
        /**
         * The flag is cleared before performAuth, so it is reset even if performAuth throws.
         */
        public final void execute() throws DataManager.FolderAuthException {
            mIsFolderLoginAlreadyRequested = false;
            performAuth();
        }

        public abstract void performAuth() throws DataManager.FolderAuthException;

        public long getFolderId() {
            return getMailboxContext().getFolderId();
        }
    }

    public DatabaseHelper getAdmanDataBaseHelper() {
        // Null until onCreate has created the helper.
        return mAdmanDataBaseHelper;
    }
}
