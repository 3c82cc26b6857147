/*
 * Sign-up promotion dialog whose appearance is decided once, in onCreate. A resource flag can
 * disable it outright; otherwise PromoShowPolicy checks push origin, network, SMS accounts, a
 * stored show count and a stored show time. Both values live in default shared preferences: the
 * policy records the show time when it approves, and onCreateDialog increments the count each time
 * the dialog is built. The sign-up button forwards to the attached activity if it implements
 * PromoListener, then dismisses; the learn-more link opens a browser.
 */
package ru.pelraro.fragments.promo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.BaseDialogFragment;
import ru.pelraro.fragments.mailbox.EmailSuggestRegistrationFragment;
import ru.pelraro.util.MiscUtils;

public class MyComRegisterPromoDialog extends BaseDialogFragment {

    private static final String SHOW_COUNT_KEY = "pref_key_show_promo_count";

    private static final String SHOW_DATE_KEY = "pref_key_show_promo_date";
    private static final String FROM_PUSH_KEY = "FROM_PUSH_KEY";

    private PromoListener listener;

    public static MyComRegisterPromoDialog newInstance(boolean fromPush) {
        final MyComRegisterPromoDialog myComRegisterPromoDialog = new MyComRegisterPromoDialog();

        final Bundle arguments = new Bundle();
        // Kept in the arguments so that the flag survives fragment re-creation.
        arguments.putBoolean(FROM_PUSH_KEY, fromPush);

        myComRegisterPromoDialog.setArguments(arguments);

        return myComRegisterPromoDialog;
    }

    public static MyComRegisterPromoDialog newInstance() {
        return newInstance(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getActivity().getResources().getBoolean(R.bool.show_my_com_register_promo)) {
            // A false resource flag disables the dialog without consulting the policy, so no show
            // time is recorded.
            setShowsDialog(false);
            return;
        }

        final boolean fromPush = getArguments().getBoolean(FROM_PUSH_KEY);
        final PromoShowPolicy policy = new PromoShowPolicy();
        setShowsDialog(policy.shouldShow(getActivity(), fromPush));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogThemeWhite);

        final View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.mycom_register_promo);
        builder.setView(view);
        view.findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        view.findViewById(R.id.learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLearnMore();
            }
        });

        // Counted on every dialog build; the policy allows a show only while this count is 0 or 1.
        incrementShowCount(getActivity());

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof PromoListener) {
            listener = (PromoListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void signUp() {
        if (listener != null) {
            listener.onSignUp();
        }

        // Allowing state loss avoids an exception when the click lands after the activity has
        // saved its state.
        dismissAllowingStateLoss();
        notifyConfirmed();
    }

    private void openLearnMore() {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://promo.example/#intro"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }

    public interface PromoListener {
        public void onSignUp();
    }

    private static class PromoShowPolicy {
        private static final int MAX_SHOW_COUNT = 7;

        protected boolean shouldShow(Context context, boolean fromPush) {
            if (fromPush) {
                return false;
            }

            if (!MiscUtils.isNetworkAvailable(context)) {
                return false;
            }

            if (hasSmsAccount(context)) {
                return false;
            }

            // default timeout is one week
            final long TIMEOUT_PROMO_SHOW_MILLIS = Long.valueOf(
                    org.holoeverywhere.preference.PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("ru.pelraro.preference_mycom_promod_dialog_show_timeout",
                                    String.valueOf(604800000)));

            // The timeout above is parsed from a string preference, and a non-numeric value makes
            // Long.valueOf throw NumberFormatException. The first show is always allowed. The
            // second is allowed only once the timeout has passed since the recorded show time and
            // no registrations are counted. From two shows on, the dialog never shows.
            if (getShowCount(context) == 0
                    || (getShowCount(context) == 1
                    && SystemClock.elapsedRealtime() >= TIMEOUT_PROMO_SHOW_MILLIS + getShowDate(context)
                    && EmailSuggestRegistrationFragment.getRegistrationCount(context) == 0)) {
                // Approval itself records the show time, so shouldShow has a side effect; commit
                // writes synchronously.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong(SHOW_DATE_KEY, SystemClock.elapsedRealtime()).commit();
                return true;
            }

            return false;
        }

        private long getShowDate(Context context) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long showDate = prefs.getLong(SHOW_DATE_KEY, 0);

            // Have been reboot occurred
            if (showDate > SystemClock.elapsedRealtime()) {
                // Rebases a stored time that is ahead of now by subtracting now: a stored
                // 9,000,000 with now at 1,000,000 becomes 8,000,000.
                showDate = showDate - SystemClock.elapsedRealtime();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong(SHOW_DATE_KEY, showDate);
                edit.commit();
            }
            return showDate;
        }

        private boolean hasSmsAccount(Context context) {
            final AccountManager am = AccountManager.get(context);
            // Any account of this type whose "type" user data equals Authenticator.Type.SMS
            // suppresses the promo.
            final Account[] accounts = am.getAccountsByType("com.my.mail");

            for (Account account : accounts) {
                final String typeAsString = am.getUserData(account, "type");
                boolean hasSmsAccount = Authenticator.Type.SMS.toString().equals(typeAsString);
                if (hasSmsAccount) {
                    return true;
                }
            }
            return false;
        }
    }

    public static int getShowCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SHOW_COUNT_KEY, 0);
    }

    /**
     * Starts from 0 when unset, so the first call stores 1; commit writes synchronously.
     */
    public static void incrementShowCount(Context context) {
        int showCount = getShowCount(context);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(SHOW_COUNT_KEY, ++showCount)
                .commit();
    }
}
