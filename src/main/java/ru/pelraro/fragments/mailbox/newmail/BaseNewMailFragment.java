/*
 * Fragment for composing a mail that starts from an existing message, either passed in its
 * arguments or fetched by id through the accessor and dataManager. requestAccountSync decides
 * between the two paths once the view exists, and the fetch path shows a progress dialog that
 * setupHeader later dismisses. updateAttachmentsVisibility derives the recipients, subject and
 * body from the message into protected fields. setupHeader then pushes those fields into the
 * views. isDraftEmpty compares the views against the same derived values to tell whether the user
 * changed anything. Subclasses change behaviour through the protected hooks setupAccountSpinner,
 * onAccountChanged, normalizeSubject, normalizeBody, createAttachment and buildSignature.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.holoeverywhere.LayoutInflater;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.HoloProgressDialog;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.net.RequestArbitor.CompletionListener;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.FilledMailActivity;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;

public class BaseNewMailFragment extends NewMailFragment {
    /**
     * Key under which createArguments stores the serialized NewMailParameters and
     * requestAccountSync reads them back.
     */
    public static final String EXTRA_NEW_MAIL_PARAMS = "extra_new_mail_params";

    protected String messageId;
    /**
     * Stays null until either the arguments carry content or the fetch completes; every method
     * that reads it assumes it is already set.
     */
    protected MailMessageContent message;
    /**
     * Filled by updateAttachmentsVisibility and read by setupHeader; bccRecipients is read by
     * setupHeader and concatArrays, which tolerates null.
     */
    protected MailAddress[] toRecipients;
    protected MailAddress[] ccRecipients;
    protected MailAddress[] bccRecipients;
    protected String subject;
    protected String bodyPlain;

    public static NewMailFragment createFragment(NewMailParameters parameters) {
        NewMailFragment fragment = new BaseNewMailFragment();
        fragment.setArguments(createArguments(parameters));
        return fragment;
    }

    /**
     * Capacity one because the bundle carries only the parameters object.
     */
    protected static Bundle createArguments(NewMailParameters parameters) {
        Bundle args = new Bundle(1);
        args.putSerializable(EXTRA_NEW_MAIL_PARAMS, parameters);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the superclass has created the views, because both paths end in setupHeader,
        // which writes into those views.
        requestAccountSync();
        return result;
    }

    /**
     * With content already in the arguments, the header is filled synchronously. Otherwise the
     * message is fetched asynchronously by messageId and the header is filled in the completion
     * callback.
     */
    protected void requestAccountSync() {
        NewMailParameters args = (NewMailParameters) getArguments().getSerializable(EXTRA_NEW_MAIL_PARAMS);
        messageId = args.getMessageId();
        message = args.getContent();
        if (message != null) {
            setupHeader();
        } else {
            buildDraftParameters();
        }
    }

    /**
     * Requires message to be non-null. It recomputes the To and CC lists from the current activity
     * state and copies the subject and plain body for later comparison in isDraftEmpty.
     */
    protected void updateAttachmentsVisibility() {
        toRecipients = sendWithAttachmentCheck();
        ccRecipients = dismissTooManyAttachmentsDialog();
        subject = message.getSubject();
        bodyPlain = message.getBodyPlain();
    }

    /**
     * Decides the To list. When the intent has reply_all, the message's From contains the user's
     * login and the activity is not refreshing, To is only the user's own address: the first To
     * entry with that exact email, else the first CC entry, else empty. Otherwise it parses
     * setupAccountSpinner. Example: login me@x, To "me@x, a@y" gives [me@x].
     */
    private MailAddress[] sendWithAttachmentCheck() {
        boolean isReplyAllMode = getActivity().getIntent().getBooleanExtra("reply_all", false);
        boolean refresh = ((FilledMailActivity) getActivity()).refresh();
        if (isReplyAllMode && isAttachmentsTooBig() && !refresh) {
            return pickAddress(AddressParser.parse(message.getTo()), AddressParser.parse(message.getCC()), getLogin());
        } else {
            return AddressParser.parse(setupAccountSpinner());
        }
    }

    /**
     * Uses the same three-part condition as sendWithAttachmentCheck for the CC list. Example: To
     * [me, a] and CC [b, a] with login me become [a] and [b, a], which merge into [a, b].
     * Otherwise it parses onAccountChanged.
     */
    private MailAddress[] dismissTooManyAttachmentsDialog() {
        MailAddress[] results = null;
        boolean isReplyAllMode = getActivity().getIntent().getBooleanExtra("reply_all", false);
        boolean refresh = ((FilledMailActivity) getActivity()).refresh();
        if (isReplyAllMode && isAttachmentsTooBig() && !refresh) {
            MailAddress[] addresses1 = AddressParser.parse(message.getTo());
            MailAddress[] addresses2 = AddressParser.parse(message.getCC());
            String login = getLogin();
            results = mergeAddresses(removeAddress(addresses1, login), removeAddress(addresses2, login));
        } else {
            results = AddressParser.parse(onAccountChanged());
        }
        return results;
    }

    /**
     * This is a substring test on the From string, so it also matches when the login appears
     * inside a longer address or display name.
     */
    private boolean isAttachmentsTooBig() {
        return message.getFrom().contains(getLogin());
    }

    /**
     * Shows an indeterminate, cancelable dialog. Cancelling runs CancelSendListener's own handling
     * first and then closes the activity, because the fragment has nothing to show without the
     * message.
     */
    private void buildSendParameters() {
        progressDialog = HoloProgressDialog.show(getActivity(), null, getResources().getText(
                R.string.loading), true, true);
        progressDialog.setOnCancelListener(new CancelSendListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                getActivity().finish();
            }
        });
    }

    private void buildDraftParameters() {
        final AccessibilityAction accessibilityAction = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
                // The completion listener must handle a failed status as well as success, because
                // both paths otherwise leave the progress dialog up.
                dataManager.getMailMessage(callBackHolder, messageId, true,
                        new CompletionListener() {
                            @Override
                            public void onCommandComplete(Command command) {
                                // The callback can arrive after the fragment is detached, when
                                // getActivity would be null and the views gone.
                                if (!isAdded()) {
                                    return;
                                }
                                if (((ServerRequest) command).getStatus() != ServerRequest.Status.OK) {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.mapp_restore_inet),
                                            Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                } else {
                                    // The fetched content is stored before setupHeader runs,
                                    // because setupHeader reads message through
                                    // updateAttachmentsVisibility.
                                    message = ((GetMailMessageCommand) command).getContent();
                                    updateAttachmentsVisibility();
                                    setupHeader();
                                }
                            }
                        });
                // The dialog is shown only after the request has been issued, and setupHeader's
                // dismissProgress closes it.
                buildSendParameters();
            }
        };
        final AccessCallBack accessCallBack = new AccessCallBack() {

            @Override
            public void onAccessed() {
                // When access becomes available, the same action is run again with this callback,
                // so a later denial or cancel reaches the same handlers.
                accessor.access(accessibilityAction, this);
            }

            @Override
            public void onAccessDenied() {
            }

            @Override
            public boolean onCancelled() {
                // Returning true reports that the cancel was handled here, after the activity has
                // been closed.
                getActivity().finish();
                return true;
            }
        };
        accessor.access(accessibilityAction, accessCallBack);
    }

    /**
     * Only moves focus to the To field. setupHeader calls it after the fields are filled, so the
     * cursor starts there.
     */
    protected void setupAttachments() {
        toView.requestFocus();
    }

    /**
     * This hook supplies the raw To string. By default it is the message's own To, and
     * isDraftEmpty uses it as the baseline for the To view.
     */
    protected String setupAccountSpinner() {
        return message.getTo();
    }

    /**
     * This CC counterpart of setupAccountSpinner is used both for filling the view and for the
     * emptiness check.
     */
    protected String onAccountChanged() {
        return message.getCC();
    }

    protected void setSubject(String subject) {
        subjectView.setText(subject);
    }

    /**
     * Builds a forwarded-text block: two newlines, the smart-formatted date, the localized from
     * label, the full sender, a blank line and the plain body. A null body counts as empty.
     */
    protected String addSelfRecipients() {
        final String time = DateFormatHelper.getInstance().formatSmart(message.getFullDate(),
                getActivity());
        final StringBuffer composed = new StringBuffer("\n\n");
        composed.append(time).append(" ");
        composed.append(getString(R.string.mailbox_fwd_mail_message_utils_mail_from))
                .append(" ");
        composed.append(message.getFromFull()).append("\n\n");
        String bodyPlain = message.getBodyPlain();
        if (bodyPlain == null) {
            bodyPlain = "";
        }
        return composed.append(bodyPlain).toString();
    }

    /**
     * Prefixes each line with "> ". The loop tests hasNext, which looks for a further token, so
     * blank lines between text are kept but trailing whitespace-only lines are dropped. Example:
     * "a\n\nb\n\n" gives "> a\n> \n> b\n".
     */
    protected String quoteText(String toQuote) {
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(toQuote);
        while (sc.hasNext()) {
            String line = sc.nextLine();
            sb.append("> ").append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * Identity hook. isDraftEmpty runs the stored subject through it, so a subclass that prefixes
     * the subject must override it to match what it shows.
     */
    protected String normalizeSubject(String initialSubject) {
        return initialSubject;
    }

    protected String normalizeBody(String initialBody) {
        return initialBody;
    }

    /**
     * Returns true only when To, CC, subject and body all still equal what setupHeader would
     * produce and no attachment was added. For the body, the stored text is passed through
     * normalizeBody and buildSignature, the same transformations used to display it.
     */
    @Override
    public boolean isDraftEmpty() {
        return recipientsMatch(toView.getRecipientsString(), setupAccountSpinner())
                && recipientsMatch(copyView.getRecipientsString(), onAccountChanged())
                && subjectView.getText().toString().equals(normalizeSubject(subject))
                && bodyView.getText().toString()
                        .equals(buildSignature(normalizeBody(bodyPlain)))
                && !attachmentsEditor.hasAttachments();
    }

    /**
     * Compares emails position by position after parsing, so order matters and display names are
     * ignored. "a, b" against "b, a" is false, and two lists of different length are always false.
     */
    private boolean recipientsMatch(String s1, String s2) {
        boolean result = false;
        final MailAddress[] addresses1 = AddressParser.parse(s1);
        final MailAddress[] addresses2 = AddressParser.parse(s2);
        if (addresses1.length == addresses2.length) {
            result = true;
            for (int i = 0; i < addresses1.length; i++) {
                if (!(addresses1[i].getEmail().equals(addresses2[i].getEmail()))) {
                    return false;
                }
            }
        }
        return result;
    }

    private static MailAddress[] removeAddress(MailAddress[] addresses, String email) {
        // Copies into a mutable list because Arrays.asList cannot shrink. The break right after
        // remove stops the iteration before the modified list is traversed again.
        List<MailAddress> listed = new ArrayList<MailAddress>(Arrays.asList(addresses));
        for (MailAddress address : listed) {
            if (address.getEmail().equals(email)) {
                listed.remove(address);
                break;
            }
        }
        return listed.toArray(new MailAddress[listed.size()]);
    }

    /**
     * Returns a one-element array holding the first exact email match, searching addresses1 before
     * addresses2.
     */
    private static MailAddress[] pickAddress(MailAddress[] addresses1, MailAddress[] addresses2,
            String email) {
        final MailAddress[] result = new MailAddress[1];
        if (containsAddress(addresses1, email)) {
            result[0] = addresses1[indexOfAddress(addresses1, email)];
        } else if (containsAddress(addresses2, email)) {
            result[0] = addresses2[indexOfAddress(addresses2, email)];
        } else {
            // If email is in neither array, no address is picked.
            return new MailAddress[0];
        }
        return result;
    }

    private static int indexOfAddress(MailAddress[] addresses, String email) {
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i].getEmail().equals(email)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps list1 in order and appends each list2 entry whose email is absent from list1. The
     * check is only against list1, so repeats within list2 both survive.
     */
    private static MailAddress[] mergeAddresses(MailAddress[] list1, MailAddress[] list2) {
        List<MailAddress> listedFirst = new ArrayList<MailAddress>(Arrays.asList(list1));
        for (MailAddress address : list2) {
            if (!containsAddress(list1, address.getEmail())) {
                listedFirst.add(address);
            }
        }
        return listedFirst.toArray(new MailAddress[listedFirst.size()]);
    }

    private static boolean containsAddress(MailAddress[] addresses, String email) {
        return indexOfAddress(addresses, email) != -1;
    }

    /**
     * Returns null only when both inputs are null. When one side is null or empty, the other array
     * itself is returned without a copy.
     */
    private static <T> T[] concatArrays(T[] descend, T[] ascend) {
        T[] result;

        if ((descend == null) && (ascend == null)) {
            result = null;
        } else if ((descend != null) && (ascend == null)) {
            result = descend;
        } else if ((ascend != null) && (descend == null)) {
            result = ascend;
        } else {
            int descendSize = descend.length;
            int ascendSize = ascend.length;
            if (descendSize == 0) {
                result = ascend;
            } else if (ascendSize == 0) {
                result = descend;
            } else {
                // Allocates with the first array's runtime component type, so the result has the
                // same concrete array class as its inputs.
                Class<?> arrayClass = descend.getClass().getComponentType();
                result = (T[]) Array.newInstance(arrayClass, descendSize + ascendSize);
                System.arraycopy(descend, 0, result, 0, descendSize);
                System.arraycopy(ascend, 0, result, descendSize, ascendSize);
            }
        }
        return result;
    }

    protected void setupHeader() {
        // Recomputes the derived fields itself, so callers only need message set beforehand.
        updateAttachmentsVisibility();
        addRecipients(toRecipients, toView);
        addRecipients(ccRecipients, copyView);
        addRecipients(bccRecipients, blindCopyView);
        // The combined view receives CC and BCC together. With BCC unset, concatArrays returns the
        // CC array unchanged.
        addRecipients(concatArrays(ccRecipients, bccRecipients), copyBlindCopyView);
        setSubject(subject);
        // The body goes through createAttachment, so subclasses can change how the body text is
        // placed in the view.
        createAttachment(bodyPlain);
        setupAttachments();
        // Dismissed last, after every view has been filled, for both the synchronous and the
        // fetched path.
        dismissProgress();
    }

    /**
     * Rebuilds the attachments editor from the message's attach list. Each entry is a virtual
     * entry carrying size, display name, part id and thumbnail flag, and the new list replaces
     * whatever entries were there.
     */
    protected void setupTopBar() {
        final List<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        for (Attach attach : message.getAttachList()) {
            entries.add(new MailAttacheEntryVirtual(getActivity(), attach.getSize(), attach
                    .getDisplayName(), attach.getPartId(), attach.isShowThumbnail()));
        }
        attachmentsEditor.replaceEntries(entries);
    }

    protected void createAttachment(String text) {
        bodyView.setText(buildSignature(text), TextView.BufferType.SPANNABLE);
    }

    /**
     * Appends getDefaultBody to the text. isDraftEmpty applies the same call, so the shown body
     * and the comparison baseline stay identical.
     */
    protected String buildSignature(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.append(getDefaultBody());
        return builder.toString();
    }
}
