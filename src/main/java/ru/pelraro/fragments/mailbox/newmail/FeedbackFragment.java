/*
 * Feedback form built on the new-mail fragment. It hides the recipient and subject rows and
 * prefills the body with a device, app, account, network, locale and time-zone report. Sending
 * goes through the accessor to dataManager with a fixed recipient and a pipe-separated diagnostic
 * subject. Sending is refused until the user has typed something beyond the prefilled text and the
 * network is available.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;
import java.util.MissingResourceException;
import java.util.TimeZone;

import org.holoeverywhere.LayoutInflater;

import com.my.mail.R;

import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.MiscUtils;

public class FeedbackFragment extends NewMailFragment {
    /**
     * The prefilled report, kept so requestAccountSync can tell whether the user added text.
     */
    private String originalText;

    @Override
    protected void trackScreenOpen() {}

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With ADJUST_RESIZE the layout shrinks when the keyboard opens, so the body stays
        // visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // All recipient, subject and divider rows are hidden, because the destination is fixed and
        // the subject is generated.
        result.findViewById(R.id.to).setVisibility(View.GONE);
        result.findViewById(R.id.copy).setVisibility(View.GONE);
        result.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        result.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        result.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        result.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
        result.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
        result.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
        result.findViewById(R.id.attachments_top_line).setVisibility(View.GONE);
        result.findViewById(R.id.theme_layout).setVisibility(View.GONE);
        result.findViewById(R.id.subject).setVisibility(View.GONE);
        result.findViewById(R.id.subject_label).setVisibility(View.GONE);
        EditText bodyEditText = (EditText) result.findViewById(R.id.mailbox_create_new_body);

        // Stored before it is shown, so the comparison baseline is exactly the shown text.
        originalText = setupAttachments();
        bodyEditText.setText(originalText);
        actionBar.setTitle(getString(R.string.mapp_mailedit_feedback));
        actionBar.setActions(new ActionBar.Action[]{attachAction, sendAction});

        Flurry.logFeedbackView();
        return result;
    }

    /**
     * Returns true when the body contains nothing beyond the report. That is the case when the
     * text equals the report, or when removing every copy of the report leaves only whitespace.
     * Example: "hi" + report leaves "hi", so the result is false.
     */
    boolean requestAccountSync() {
        String newText = bodyView.getText().toString();
        if (newText == null || newText.equals(originalText) || newText.replace(originalText,"").trim().length() == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean validateBeforeSend() {
        boolean valid = false;
        if (requestAccountSync()) {
            Toast.makeText(getActivity(), R.string.feedback_no_message_text_msg, Toast.LENGTH_SHORT).show();
        } else if (!MiscUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    protected void send0() {
        // Validation shows its own toast on failure, so nothing further happens here in that case.
        if (validateBeforeSend()) {
            showProgress(getResources().getText(R.string.mailbox_sending_message));

            Flurry.logFeedbackSend();
            // The body is read on this thread before the action runs, so the sent text is what was
            // visible when send was pressed.
            final String body = bodyView.getText().toString();

            accessor.access(new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
                    progressHandler = new ProgressHandler(FeedbackFragment.this);

                    SendMailParameters.Builder builder = new SendMailParameters.Builder();
                    builder.setAttachmentsEditor(attachmentsEditor)
                            .setProgressHandler(progressHandler)
                            .setTo(getString(R.string.feedback_email))
                            .setSubject(setupTopBar())
                            .setMessageBody(body)
                            .setCaptcha(captchaText);
                    dataManager.startSendingMailMessage(callBackHolder, builder);

                }
            }, new AccessCallBack() {
                @Override
                public boolean onCancelled() {
                    return false;
                }

                @Override
                public void onAccessed() {
                }

                @Override
                public void onAccessDenied() {
                }
            });
        }
    }

    /**
     * Builds the subject as "App|Android <release>|<model>|<app name> <version>, google|<subject
     * view text>".
     */
    private String setupTopBar() {
        StringBuilder sb = new StringBuilder().append("App|");
        sb.append("Android ");
        sb.append(Build.VERSION.RELEASE);

        sb.append('|').append(Build.MODEL).append('|');
        String appNetName = getActivity().getResources().getString(R.string.about_dialog_app_name);
        appNetName += " " + getActivity().getResources().getString(R.string.app_version);
        sb.append(appNetName);
        sb.append(", google|");
        sb.append(subjectView.getText().toString());
        return sb.toString();
    }

    /**
     * The report starts with three newlines, so the user types above it. isDraftEmpty relies on
     * that prefix.
     */
    private String setupAttachments() {
        String text = "=====\n" +
                getString(R.string.feedback_please_text) +
                "=====\n" +
                getString(R.string.feedback_os) + Build.VERSION.RELEASE + ", " + Build.DISPLAY + "\n" +
                getString(R.string.feedback_device) + setupHeader() +  "\n";
        String appNetName = getActivity().getResources().getString(R.string.app_version);
        text += getString(R.string.feedback_app) + appNetName + ", google\n";
        // The current login is followed by setupAccountSpinner's ", login" pieces for every other
        // account.
        text += (getString(R.string.feedback_user) + dataManager.getMailboxContext().getProfile().getLogin() + setupAccountSpinner() + "\n");
        text += (getString(R.string.feedback_accounts_count) + dataManager.getAccounts().size() + "\n");
        text += getString(R.string.feedback_net_status) + getNetworkType(getSupportActivity().getApplicationContext()) +  "\n";
        text += getString(R.string.feedback_language);

        try {
            // getISO3Language and getISO3Country throw MissingResourceException when no
            // three-letter code exists. The fallback writes the locale's toString for both lines.
            text += getResources().getConfiguration().locale.getISO3Language() + '\n';
            text += getString(R.string.feedback_country) + getResources().getConfiguration().locale.getISO3Country() + '\n';
        } catch (MissingResourceException ex) {
            text += getResources().getConfiguration().locale + "\n";
            text += getString(R.string.feedback_country) + getResources().getConfiguration().locale + "\n";
        }
        text += (getString(R.string.time_zone) + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + ' ' + TimeZone.getDefault().getID() + '\n');
        return "\n\n\n" + text;
    }

    /**
     * Produces ", login" for each account other than the current one. Example: other accounts b
     * and c give ", b, c".
     */
    private String setupAccountSpinner() {
        StringBuilder res = new StringBuilder();
        List<MailboxProfile> accounts = onAccountChanged();
        for (MailboxProfile account : accounts) {
            res.append(", ").append(account.getLogin());
        }
        return res.toString();
    }

    private List<MailboxProfile> onAccountChanged() {
        List<MailboxProfile> accounts = dataManager.getAccounts();
        MailboxProfile currentAccount = dataManager.getMailboxContext().getProfile();
        // Removes the current profile from the list returned by dataManager, relying on
        // MailboxProfile equality.
        accounts.remove(currentAccount);
        return accounts;
    }

    /**
     * Returns "WIFI" for Wi-Fi and the subtype name for mobile networks. Any other type, or no
     * connected or connecting network, yields "UNKNOWN".
     */
    public static String getNetworkType(Context context){
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getSubtypeName();
            }
        }
        return "UNKNOWN";
    }

    /**
     * Avoids repeating the maker in the device name. The test is a case-sensitive prefix check:
     * model "M1" from maker "Mk" gives "Mk M1", while model "Mk M1" stays "Mk M1".
     */
    public static String setupHeader() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            return manufacturer + ' ' + model;
        }
        return model;
    }

    @Override
    public boolean isDraftEmpty() {
        // Empty means no attachments, an empty subject and a body that still begins with the three
        // newlines of the report. Text typed after that prefix is not checked.
        return !attachmentsEditor.hasAttachments()
                && bodyView.getText().toString().startsWith("\n\n\n")
                && subjectView.getText().toString().length() == 0;
    }

    @Override
    public void showExitDialog() {
        createDialog(5);
    }
}
