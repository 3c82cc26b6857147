/*
 * Decides on each creation whether to show a Google+ "+1" prompt, keeping a launch counter and a
 * seen flag in the default shared preferences. onCreate settles setShowsDialog. onCreateDialog
 * runs only when the dialog is shown; it builds the PlusClient, inflates the layout and sets the
 * seen flag. onStart and onStop connect and disconnect that client, and onResume wires the +1
 * button. The last three check getShowsDialog first, because plusOneApi exists only after
 * onCreateDialog has run.
 */
package ru.pelraro.ctrl.dialogs;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.util.MiscUtils;

public class GplusRateDialog extends DialogFragment {
    private PlusOneButton plusOneButton;
    private PlusClient plusOneApi;
    public static final String GPLUS_SEEN_KEY = "dialog_gplus_seen";
    private static final String GPLUS_LAUNCH_KEY = "dialog_gplus_launch";
    private static final int MIN_LAUNCHES_BEFORE_SHOW = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the resource flag off, the dialog is marked seen, so it can never be shown.
        if (!getActivity().getResources().getBoolean(R.bool.show_rate_google)) {
            markDialogSeen(getActivity());
        }
        boolean hasAccount = hasGoogleAccount();
        // A device with no Google account is marked seen for good, so adding an account later does
        // not bring the prompt back.
        if (!hasAccount && !hasSeenDialog(getActivity())) {
            markDialogSeen(getActivity());
        }
        // Until the dialog has been seen, RateAppDialog.resetRatingState is called on every
        // creation.
        if (!hasSeenDialog(getActivity())) {
            RateAppDialog.resetRatingState(getActivity());
        }
        // incrementLaunchCount comes first in the && chain, so the counter goes up on every
        // creation, even once the dialog has been seen. Example: the 30th creation returns 30, and
        // the dialog shows if the network is up, a Google account exists and the seen flag is
        // false.
        setShowsDialog(incrementLaunchCount() >= MIN_LAUNCHES_BEFORE_SHOW && MiscUtils.isNetworkAvailable(getActivity()) && hasAccount && !hasSeenDialog(getActivity()));
    }

    private int incrementLaunchCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing key reads as 0, so the first launch stores and returns 1.
        int launch = prefs.getInt(GPLUS_LAUNCH_KEY, 0) + 1;
        prefs.edit().putInt(GPLUS_LAUNCH_KEY, launch).commit();
        return launch;
    }

    private boolean hasGoogleAccount() {
        // Only accounts of type "com.google" are counted.
        return AccountManager.get(getActivity()).getAccountsByType("com.google").length > 0;
    }

    public static boolean hasSeenDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GPLUS_SEEN_KEY, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        plusOneApi = new PlusClient.Builder(getActivity(),
                new GooglePlayServicesClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                    }

                    @Override
                    public void onDisconnected() {
                    }
                },

                new GooglePlayServicesClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.w("gplus", "" + result);
                        // Resolution is started only while the fragment is still added and
                        // result.b() is false, with request code 52. A failed send is only
                        // printed.
                        if (isAdded() && !result.b()) {
                            try {
                                result.startResolutionForResult(getActivity(), 52);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).build();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogThemeLight);

        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_gplus);
        plusOneButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);
        ((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(getActivity().getString(R.string.gplus_message)));
        builder.setView(view);
        // The seen flag is set as soon as the dialog is built, so the prompt appears at most once,
        // even if it is dismissed without a click.
        markDialogSeen(getActivity());
        return builder.create();
    }

    private static void markDialogSeen(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(GPLUS_SEEN_KEY, true).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getShowsDialog()) {
            plusOneApi.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnect is called only on a connected client.
        if (getShowsDialog() && plusOneApi.isConnected()) {
            plusOneApi.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getShowsDialog()) {
            // The button is initialized again on each resume, pointing at the google_play_link
            // string.
            plusOneButton.initialize(getActivity().getString(R.string.google_play_link),
                    new PlusOneButton.OnPlusOneClickListener() {
                        @Override
                        public void onPlusOneClick(Intent intent) {
                            // A click while the client is not connected only starts a connection,
                            // and nothing else happens until the user clicks again. A connected
                            // click launches the +1 intent and then dismisses the dialog, allowing
                            // state loss.
                            if (!plusOneApi.isConnected()) {
                                plusOneApi.connect();
                            } else {
                                startActivityForResult(intent, 0);
                                dismissAllowingStateLoss();
                            }
                        }
                    });
        }
    }
}
