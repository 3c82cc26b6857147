/*
 * Decides on each creation whether to ask the user to rate the app, and shows the question only
 * when the answer is yes. onCreate counts launches in a private preferences file, keeps a start
 * time taken from SystemClock.elapsedRealtime, and resets the counter when the version code rises;
 * shouldShowRate then decides. When shown, the start time is reset and the dialog is recorded as
 * seen; otherwise the fragment switches off its dialog and dismisses itself. The buttons log the
 * answer through Flurry, then open the store page, start feedback, or just close.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.Flurry;

public class RateAppDialog extends DialogFragment {

    /**
     * Minimum gap since date_firstLaunch: 180 * 24 * 60 * 60 * 1000 = 15,552,000,000 ms. That fits
     * only in a long, which holds here because MIN_DAYS is long.
     */
    private static final long MIN_DAYS = 180;
    /**
     * No prompt is considered before this many launches since the last reset.
     */
    private static final int MIN_LAUNCHES = 30;
    private static final String PREFS_NAME = "apprater";
    private static final String KEY_SHOW_AFTER_UPDATE = "show_dialog_after_update";
    private static final String KEY_SAW_RATE_DIALOG = "saw_rate_dialog";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_APP_VERSION = "rating_dialog_appVersion";
    private static final String KEY_FIRST_LAUNCH = "platform_independent_date_firstlaunch";

    public static RateAppDialog newInstance() {
        RateAppDialog rateAppDialog = new RateAppDialog();
        rateAppDialog.setArguments(createArgs(R.string.rate_dialog_title, R.string.rate_dialog_message));
        return rateAppDialog;
    }

    protected static Bundle createArgs(int titleRes, int messageRes) {
        Bundle bundle = new Bundle();
        bundle.putInt("message", messageRes);
        bundle.putInt("title", titleRes);
        return bundle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Don't count dialog re-creation as a separate dialog view
        if (savedInstanceState == null) {
            Flurry.logVoteWindowView();
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt("message"))
                .setTitle(getArguments().getInt("title"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Flurry.logVoteLike();
                        openStore();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Flurry.logVoteDislike();
                        ((SlideStackActivity) getSupportActivity()).sendFeedback();
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Flurry.logVoteLater();
                        dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Flurry.logVoteLater();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Flurry.logVoteLater();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode 0 is MODE_PRIVATE. Edits collect in editor and are written by the single commit at
        // the end.
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Runs before the launch count is read: a version change commits a count of 0 at once, so
        // this launch counts as 1.
        checkVersionUpdate(prefs);
        // Increment launch counter
        long launch_count = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        editor.putLong(KEY_LAUNCH_COUNT, launch_count);

        long date_firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);

        // Stored time is ahead of the current uptime
        if (date_firstLaunch > SystemClock.elapsedRealtime()) {
            // A stored time ahead of the current uptime, as after a reboot, is replaced by the
            // difference. For example, stored 5,000,000 and uptime 1,000,000 give 4,000,000.
            date_firstLaunch = date_firstLaunch - SystemClock.elapsedRealtime();
            editor.putLong(KEY_FIRST_LAUNCH, date_firstLaunch);
        }

        // If it's the first launch, store the date in platform independent format
        if (date_firstLaunch == 0) {
            // Zero means no start time was ever stored, so this launch becomes the start.
            date_firstLaunch = SystemClock.elapsedRealtime();
            editor.putLong(KEY_FIRST_LAUNCH, date_firstLaunch);
        }

        // Decide whether the dialog should be shown now
        if (shouldShowRate(prefs, date_firstLaunch, launch_count)) {
            // The start time restarts now, and clearing showAfterUpdate leaves the 180-day rule as
            // the only way back. The launch count is not reset.
            setShowsDialog(true);
            editor.putLong(KEY_FIRST_LAUNCH, SystemClock.elapsedRealtime());
            editor.putBoolean(KEY_SAW_RATE_DIALOG, true);
            editor.putBoolean(KEY_SHOW_AFTER_UPDATE, false);
        } else {
            setShowsDialog(false);
            // With showsDialog off no dialog window is created, and the fragment then removes
            // itself.
            dismissAllowingStateLoss();
        }

        editor.commit();
    }

    /**
     * Example: at launch 30 with sawRateDialog still false this returns true. After that it needs
     * uptime at least date_firstLaunch plus 180 days, or showAfterUpdate with uptime at least
     * date_firstLaunch plus the value from BaseSettingsActivity.x.
     */
    private boolean shouldShowRate(SharedPreferences prefs, long date_firstLaunch, long launchCount) {
        //noinspection SimplifiableIfStatement
        if (launchCount < MIN_LAUNCHES)
            return false;
        boolean sawRateDialog = sawRateDialog(prefs);
        boolean showAfterUpdate = showAfterUpdate(prefs);
        return !sawRateDialog ||
                SystemClock.elapsedRealtime() >= date_firstLaunch + (MIN_DAYS * 24 * 60 * 60 * 1000) ||
                (showAfterUpdate && SystemClock.elapsedRealtime() >= BaseSettingsActivity.x(getActivity().getApplicationContext()) + date_firstLaunch);
    }

    private boolean sawRateDialog(SharedPreferences pref) {
        return pref.getBoolean(KEY_SAW_RATE_DIALOG, false);
    }

    private boolean showAfterUpdate(SharedPreferences pref) {
        return pref.getBoolean(KEY_SHOW_AFTER_UPDATE, false);
    }

    private void openStore() {
        String packageName = getActivity().getString(R.string.package_name);
        List<ResolveInfo> providers = getActivity().getPackageManager()
                .queryIntentActivities(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)), 0);
        // A handler for the store's own scheme is preferred. Otherwise a chooser opens the web
        // store page, marked browsable so a browser can take it.
        boolean hasNativeMarketIntent = providers.size() > 0;
        if (hasNativeMarketIntent) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } else {
            getActivity().startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addCategory(Intent.CATEGORY_BROWSABLE), "Choose"));
        }
    }

    private void checkVersionUpdate(SharedPreferences pref) {
        Context appContext = getActivity().getApplicationContext();
        // A higher version code, or no stored version, resets the rating state before this launch
        // is counted.
        if (isNewVersion(appContext, pref))
            resetRatingState(appContext);
    }

    /**
     * Static so that other code can reset the state. It stores the current version, zeroes the
     * launch count and sets showAfterUpdate, each with its own commit.
     */
    public static void resetRatingState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        storeVersion(context, pref);
        pref.edit().putLong(KEY_LAUNCH_COUNT, 0).commit();
        pref.edit().putBoolean(KEY_SHOW_AFTER_UPDATE, true).commit();
    }

    private static void storeVersion(Context context, SharedPreferences pref) {
        long versionCode = getVersionCode(context);
        pref.edit().putLong(KEY_APP_VERSION, versionCode).commit();
    }

    private boolean isNewVersion(Context context, SharedPreferences pref) {
        long appVersion = pref.getLong(KEY_APP_VERSION, 0);
        // A stored 0 means no version was saved yet, which counts as new.
        return appVersion == 0 || (appVersion < getVersionCode(context));
    }

    private static long getVersionCode(Context context) {
        long versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the returned code stays 0.
            e.printStackTrace();
        }
        return versionCode;
    }
}
