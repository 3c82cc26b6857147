/*
 * Drives the compose-mail screen. It holds recipient, subject and body fields and an
 * AttachmentsEditor of attachments, and it hands the collected fields to the data manager to send
 * a message or save a draft. onCreate runs an auth check and asks for a contact sync. onCreateView
 * wires the four address views to one autocomplete adapter, builds the attachment gallery, and
 * then either restores saved recipients and attachment state or adds the copy-to-self addresses.
 * Send and draft both pass through applyFields, accessAndRun and doSend, which gives the builder a
 * ProgressHandler that turns progress, error and result messages into dialog updates, toasts or
 * finishing the activity. Pickers come back through onActivityResult, whose request codes route
 * each result into a recipient view or new attachment entries.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;
import com.my.mail.R.drawable;
import com.my.mail.R.id;
import com.my.mail.R.string;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.AdapterView;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.FileSendingProgressDialog;
import ru.pelraro.ctrl.HorizontalListView;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.HoloProgressDialog;
import ru.pelraro.ctrl.dialogs.MessageDialog;
import ru.pelraro.fragments.adapter.AccountSpinnerAdapter;
import ru.pelraro.fragments.adapter.AttachmentsEditAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BackHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.FileBrowserActivity;
import ru.pelraro.util.Dialogs;
import ru.pelraro.util.FileUtils;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;

@Log.LogConfig(level = Log.Level.D, tag = "NewMailFragment")
public class NewMailFragment extends Fragment implements BackHandler {
    private static final Log LOG = Log.forClass(NewMailFragment.class);

    /**
     * Above this count, send shows a confirm dialog first, but the user may still send; the count
     * uses the editor's effective entries.
     */
    public static final int MAX_ATTACHMENTS_COUNT = 50;
    public static final String SEND_ERROR_DIALOG_TAG = "SendErrorDialog";

    /**
     * onActivityResult also matches the literal request codes 1, 3, 4, 7, 8 and 9, so any new
     * request code must differ from all of them and from the named ones.
     */
    private static final int REQUEST_MEDIA_BROWSER = 103;

    /**
     * Bundle key under which onSaveInstanceState stores the AttachmentsEditor state and
     * restoreState reads it back.
     */
    private static final String ATTACHMENTS_STATE_KEY = "attachemnts_editor_state";
    private static final String REMOVED_ATTACHES_KEY = "removed_attaches_ids";
    private static final String ADDED_ATTACHES_KEY = "added_attaches";
    private static final String INITIAL_ATTACH_SET_KEY = "initial_attach_set";
    /**
     * Ids handled by the switch in createDialog, together with DIALOG_CANCEL_CONFIRM, so the three
     * values must stay distinct.
     */
    private static final int DIALOG_CAPTCHA = 2;
    private static final int DIALOG_MESSAGE = 4;
    private static final int REQUEST_ATTACH_ACTION = 102;
    public static final String ADDRESS_TYPE_EXTRA = "addr_type";
    /**
     * buildSignature joins these two before the user's signature, so a non-blank signature always
     * starts with a blank line and a "--" line.
     */
    protected static final String SIGNATURE_SEPARATOR = "\n\n";
    protected static final String SIGNATURE_DELIMITER = "--\n";

    public static final int ADDRESS_TYPE_TO = 1;
    public static final int ADDRESS_TYPE_CC = 2;
    public static final int ADDRESS_TYPE_BCC = 3;
    public static final int ADDRESS_TYPE_CC_BCC = 4;
    public static final int ADDRESS_TYPE_SENDER = 5;
    
    protected static final int DIALOG_CANCEL_CONFIRM = 5;

    /**
     * The add-contact callbacks and onActivityResult use the literals 1, 4, 8 and 9 directly
     * rather than these constants.
     */
    public static final int RESULT_PICK_TO = 1;
    public static final int RESULT_PICK_CC = 2;
    public static final int RESULT_PICK_BCC = 3;
    public static final int RESULT_PICK_COPY_BCC = 4;
    public static final int RESULT_PICK_FILE = 5;
    public static final int RESULT_PICK_IMAGE = 6;
    public static final int RESULT_PICK_CONTENT = 7;
    public static final int RESULT_PICK_APP = 8;
    public static final int RESULT_PICK_LAST = 9;

    protected EditText subjectView;
    protected EditText bodyView;

    /**
     * All four recipient views share one autocomplete adapter. Only toView, copyView and
     * blindCopyView are read when sending and saving state; copyBlindCopyView receives the self
     * address and address-book picks.
     */
    protected CompoundLetterView toView;
    protected CompoundLetterView copyView;
    protected CompoundLetterView blindCopyView;
    protected CompoundLetterView copyBlindCopyView;

    /**
     * Replaced by a new instance in restoreState when saved state exists, so the change listener
     * is attached again there and code must always read this field rather than keep an old
     * reference.
     */
    protected AttachmentsEditor attachmentsEditor;
    protected AddressbookAutoCompleteAdapter addressAdapter;

    /**
     * Non-null only while a progress dialog is open; dismissProgress nulls it, and
     * updateAttachProgress checks for null so late upload messages are ignored.
     */
    protected HoloProgressDialog progressDialog;
    private TextView progressMessageView;
    protected AlertDialog tooManyAttachmentsDialog;
    /**
     * Text typed into the captcha dialog; applyFields passes it with every send or draft, and it
     * stays null until that dialog's OK is pressed.
     */
    protected String captchaText;
    /**
     * Reset to 0 each time showProgress opens a new dialog.
     */
    protected int progressValue;

    protected SimpleAccessor accessor;
    protected CommonDataManager dataManager;
    /**
     * Created anew for each send in doSend and kept here only so onDetach can clear its weak
     * reference to this fragment.
     */
    protected ProgressHandler progressHandler;
    protected ActionBar actionBar;
    private MailApplication app;
    private Bitmap captchaBitmap;
    /**
     * Login seen at the last account change; it stays null until onAccountChanged first runs, so
     * that first call only records the login and leaves the body untouched.
     */
    private String previousLogin;
    /**
     * Signature expected at the end of the body. It is set to null once the body no longer ends
     * with it, and from then on account switches leave the body alone.
     */
    private String previousSignature;
    private AttachmentsEditAdapter attachmentsAdapter;
    private HorizontalListView attachmentsGallery;
    private TextView attachCountView;
    private TextView attachSizeView;
    /**
     * When true, the next attach press only resets this flag instead of opening the picker dialog.
     */
    private boolean attachPickerOpened;
    private ViewGroup rootView;

    /**
     * On Enter, moves focus to the view named by the input's next-focus-down id; nothing happens
     * when no id is set or when that id is not found in this fragment's view.
     */
    private CompoundLetterView.OnEnterListener focusNextListener = new CompoundLetterView.OnEnterListener() {

        @Override
        public void onEnterPressed(View inputView) {
            int nextInputId = inputView.getNextFocusDownId();
            if (nextInputId != View.NO_ID) {
                final View view = getView().findViewById(nextInputId);
                if (view != null) {
                    // requestFocus is posted to run on a later pass of the view's message queue
                    // rather than inside the Enter handling itself.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.requestFocus();
                        }
                    });
                }
            }
        }
    };

    /**
     * Each add-contact button opens the address book with its own request code, and
     * onActivityResult uses that code to choose the receiving field: 1 for to, 4 for copy, 8 for
     * blind copy and 9 for the combined copy field.
     */
    CompoundLetterView.OnAddContactListener toCallback = new CompoundLetterView.OnAddContactListener() {

        @Override
        public void onAddContactClicked() {
            startAddressBook(1);
        }
    };

    CompoundLetterView.OnAddContactListener copyCallback = new CompoundLetterView.OnAddContactListener() {

        @Override
        public void onAddContactClicked() {
            startAddressBook(4);
        }
    };

    CompoundLetterView.OnAddContactListener blindCopyCallback = new CompoundLetterView.OnAddContactListener() {

        @Override
        public void onAddContactClicked() {
            startAddressBook(8);
        }
    };

    CompoundLetterView.OnAddContactListener copyBlindCopyCallback = new CompoundLetterView.OnAddContactListener() {

        @Override
        public void onAddContactClicked() {
            startAddressBook(9);
        }
    };

    /**
     * The value passed in becomes the request code, so it alone decides which field receives the
     * picked contact.
     */
    private void startAddressBook(int result) {
        Intent intent = new Intent(getActivity(), AddressBookActivity.class);
        startActivityForResult(intent, result);
    }

    /**
     * Deleting from the gallery goes through the editor, not the adapter; the editor's change
     * listener then rebuilds the adapter's list.
     */
    AttachmentsEditAdapter.OnDeleteListener attachmentRemoveListener = new AttachmentsEditAdapter.OnDeleteListener() {
        @Override
        public void onDelete(MailAttacheEntry entry) {
            attachmentsEditor.removeEntry(entry);
        }
    };

    /**
     * Every editor change refreshes the counts, sizes, colors, gallery contents and visibility
     * through updateAttachmentsUi.
     */
    private final AttachmentsEditor.ChangeListener attachmentsChangeListener = new AttachmentsEditor.ChangeListener() {
        @Override
        public void onChanged() {
            updateAttachmentsUi();
        }
    };

    /**
     * The gallery, its label and the divider are hidden together when the editor has no effective
     * entries, and all three are shown otherwise.
     */
    private void updateAttachmentsVisibility() {
        boolean noEntries = attachmentsEditor.getEffectiveEntries().size() == 0;
        attachmentsGallery.setVisibility(noEntries ? View.GONE : View.VISIBLE);
        rootView.findViewById(id.attachments_label).setVisibility(noEntries ? View.GONE : View.VISIBLE);
        rootView.findViewById(id.gray_line_divider3).setVisibility(noEntries ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getSupportActivity();
        app = (MailApplication) activity.getApplicationContext();
        dataManager = app.getDataManager();
        // Relies on accessor having been set in onAttach, which runs before onCreate.
        checkAuth();

        requestAccountSync();
    }

    /**
     * Requests an expedited, manual contacts sync for the current profile's login under the app's
     * account type; nothing is requested when there is no profile.
     */
    private void requestAccountSync() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            final Account account = new Account(profile.getLogin(), "com.my.mail");
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Tracking and the window's soft input mode are set before the layout is inflated.
        trackScreenOpen();

        updateSoftInputMode();
        // rootView must be assigned before setupHeader, setupTopBar and setupAttachments, because
        // all three look up their views through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.mailedit, container, false);
        setupHeader();
        toView = (CompoundLetterView) rootView.findViewById(id.to);
        toView.setAddContactListener(toCallback);
        toView.setEnterListener(focusNextListener);
        
        // One adapter instance serves all four inputs, so an address added to its ignored set
        // applies to every field.
        addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
        toView.initInputView(addressAdapter);

        copyView = (CompoundLetterView) rootView.findViewById(id.copy);
        copyView.setAddContactListener(copyCallback);
        copyView.setEnterListener(focusNextListener);
        copyView.initInputView(addressAdapter);

        blindCopyView = (CompoundLetterView) rootView.findViewById(id.blind_copy);
        blindCopyView.setAddContactListener(blindCopyCallback);
        blindCopyView.setEnterListener(focusNextListener);
        blindCopyView.initInputView(addressAdapter);

        copyBlindCopyView = (CompoundLetterView) rootView.findViewById(id.copy_blind_copy);
        copyBlindCopyView.setAddContactListener(copyBlindCopyCallback);
        copyBlindCopyView.setEnterListener(focusNextListener);
        copyBlindCopyView.initInputView(addressAdapter);

        // setupTopBar must run before getDefaultBody below, since getCurrentProfile reads the
        // spinner selection from actionBar.
        setupTopBar();
        setupAttachments();

        subjectView = (EditText) rootView.findViewById(id.subject);

        bodyView = (EditText) rootView.findViewById(id.mailbox_create_new_body);

        // The initial body is only the signature for the current profile, and previousSignature
        // remembers it so a later account change can replace it.
        previousSignature = getDefaultBody();
        bodyView.setText(previousSignature);

        View scrollView = rootView.findViewById(id.scrollview);
        // Returning false leaves each touch to the scroll view's own handling.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Restoring runs after the views exist, because it adds recipients to them and may replace
        // attachmentsEditor.
        restoreState(savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner is set up once the view exists; each selection then reaches
        // ProfileSelectedListener and onAccountChanged.
        setupAccountSpinner();
    }

    private void setupHeader() {
        final NewMailHeaderView header = (NewMailHeaderView) rootView.findViewById(id.header);
        header.setAnchorId(id.to);
        header.setToId(id.copy);
        header.setCcId(id.blind_copy);
        header.setBodyId(id.copy_blind_copy);
        header.setDividerId(id.gray_line_divider_4);
        header.initViews();
    }

    /**
     * Back sits on the left; attach and send are the right-hand actions, in that order.
     */
    private void setupTopBar() {
        actionBar = (ActionBar)rootView.findViewById(R.id.top_bar);
        actionBar.setLeftAction(backAction);
        actionBar.setActions(new ActionBar.Action[]{attachAction, sendAction});
    }

    /**
     * The editor and the adapter start with separate empty lists; afterwards the change listener
     * copies the effective entries into the adapter.
     */
    private void setupAttachments() {
        attachmentsGallery = (HorizontalListView) rootView.findViewById(id.attachments_gallery);
        attachmentsEditor = new AttachmentsEditor(new ArrayList<MailAttacheEntry>());
        attachCountView = (TextView) rootView.findViewById(id.mailbox_attach_count_label);
        attachSizeView = (TextView) rootView.findViewById(id.mailbox_attach_size_label);
        attachmentsAdapter = new AttachmentsEditAdapter(getActivity(),
                new ArrayList<MailAttacheEntry>(), attachmentRemoveListener);
        attachmentsEditor.setListener(attachmentsChangeListener);
        // Called once here to hide the empty gallery, since the listener only fires on later
        // changes.
        updateAttachmentsVisibility();
        attachmentsGallery.bindAdapter(attachmentsAdapter);
    }

    /**
     * With saved state, To, Cc and Bcc are parsed back from their saved strings and attachments
     * come from the serialized editor state; the combined copy field is not among the saved keys.
     * Without saved state the form is new, so the self addresses are added.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String to = savedInstanceState.getString("to");
            if (to != null) {
                addRecipients(AddressParser.parse(to), toView);
            }
            String cc = savedInstanceState.getString("cc");
            if (cc != null) {
                addRecipients(AddressParser.parse(cc), copyView);
            }
            String bcc = savedInstanceState.getString("bcc");
            if (bcc != null) {
                addRecipients(AddressParser.parse(bcc), blindCopyView);
            }
            //in case Activity was recreated
            AttachmentsEditor.State state = (AttachmentsEditor.State) savedInstanceState
                    .getSerializable(ATTACHMENTS_STATE_KEY);
            if (state != null) {
                // The new editor replaces the one built in setupAttachments, so the change
                // listener must be set on it again.
                attachmentsEditor = new AttachmentsEditor(state);
                attachmentsEditor.setListener(attachmentsChangeListener);
            }
        } else {
            addSelfRecipients();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A spinner is shown only when there is more than one account; with one account the login
     * becomes the title, and without a profile nothing is set. Listeners are added in order: the
     * Bcc login swap, the adapter's own handling, then the signature swap.
     */
    private void setupAccountSpinner() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            if (dataManager.getAccounts().size() > 1) {
                AccountSpinnerAdapter adapter = new AccountSpinnerAdapter(getActivity());
                // Preselects the position of the current profile in the spinner.
                int current = adapter.getPosition(profile);
                actionBar.setSpinnerAdapter(adapter, current);
                ProfileSelectedListener listener = new ProfileSelectedListener(profile.getLogin());
                actionBar.addOnItemSelectedListener(listener);
                actionBar.addOnItemSelectedListener(adapter);
                actionBar.addOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onAccountChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                actionBar.setTitle(profile.getLogin());
            }
        }
    }

    /**
     * Swaps the body's trailing signature for the new account's one. Example: body "Hi\n\n--\nA"
     * with previous signature "\n\n--\nA", switching to an account whose signature is B, gives
     * "Hi\n\n--\nB". If the body no longer ends with the old signature, the body stays as it is
     * and previousSignature becomes null.
     */
    private void onAccountChanged() {
        if (previousLogin != null && previousSignature != null) {
            String newSignature = buildSignature(getLogin());
            String newBody = replaceSignatureAtEnd(bodyView.getText().toString(),
                    previousSignature, newSignature);
            if (newBody == null) {
                previousSignature = null;
            } else {
                previousSignature = newSignature;
                bodyView.setText(newBody);
            }
        }
        // Recorded after the swap, so the first call only stores the login.
        previousLogin = getLogin();
    }

    /**
     * Overridable point for locating the signature; by default it is replaced only when it ends
     * the body, and null is returned otherwise.
     */
    protected String replaceSignatureAtEnd(String body, String oldSignature, String newSignature) {
       return replaceTrailingText(body, oldSignature, newSignature);
    }

    /**
     * Returns source with its trailing oldText replaced, or null when oldText is not the exact
     * suffix. Example: source "ab--x", oldText "--x" and newText "--y" give index 2, which equals
     * 5 - 3, so the result is "ab--y". An empty oldText matches at the end and simply appends
     * newText.
     */
    private static String replaceTrailingText(String source, String oldText, String newText) {
        int index = source.lastIndexOf(oldText);
        if (index <= -1 || index != source.length() - oldText.length()) {
            return null;
        }

        return source.substring(0, index) + newText;
    }

    /**
     * Replaces the first oldText only when it starts the string or follows a newline. The match
     * must be followed by exactly one character, or the second character after it must be a space
     * or newline; a match that ends the string gives null. Example: "ab\nold\n\nrest" with "old"
     * becomes "ab\nnew\n\nrest". replaceFirst treats oldText as a regular expression and newText
     * as a replacement pattern.
     */
    protected static String replaceSignatureLine(String source, String oldText, String newText) {
        int index = source.indexOf(oldText);
        if (index == -1 || (index > 0 && source.charAt(index - 1) != '\n')) {
            return null;
        }

        index += oldText.length();
        if (index == source.length() - 1 || index < source.length()
                && (source.charAt(index + 1) == ' ' || source.charAt(index + 1) == '\n')) {
            source = source.replaceFirst(oldText, newText);
            return source;
        }
        return null;
    }

    /**
     * Adds each parsed address that has an email, trimmed, with its display name. Addresses
     * without an email are skipped, and nothing is added when the array is null or there is no
     * profile.
     */
    protected void addRecipients(MailAddress[] recipients, CompoundLetterView compoundLetterView) {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (recipients != null && profile != null) {
            for (MailAddress address : recipients) {
                if (address.getEmail() != null) {
                    compoundLetterView.addRecipient(address.getName(),
                            address.getEmail().trim());
                }
            }
        }
    }

    /**
     * Only on a new form, and only when copy-to-self is enabled, the login goes into both
     * blindCopyView and copyBlindCopyView with an empty name.
     */
    private void addSelfRecipients() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null && BaseSettingsActivity.isCopyToSelfEnabled(getActivity())) {
            blindCopyView.addRecipient("", profile.getLogin());
            copyBlindCopyView.addRecipient("", profile.getLogin());
        }
    }

    
    /**
     * The effective entries are copied into new lists for the labels and for the adapter, so
     * neither holds the editor's own list. When the total is above the 20 MB limit, the count and
     * size labels turn red.
     */
    protected void updateAttachmentsUi() {
        final ArrayList<MailAttacheEntry> items = new ArrayList<MailAttacheEntry>(
                attachmentsEditor.getEffectiveEntries());
        attachCountView.setText(MailViewFragment.getAttachCountText(getActivity(), items));
        attachSizeView.setText(MailViewFragment.getAttachSizeText(getActivity(), items));
        attachmentsAdapter.setAttachments(new ArrayList<MailAttacheEntry>(attachmentsEditor.getEffectiveEntries()));
        updateAttachmentsVisibility();
        boolean tooBig = isAttachmentsTooBig();
        attachSizeView.setTextColor(tooBig ? Color.RED : getResources().getColor(R.color.from_label));
        attachCountView.setTextColor(tooBig ? Color.RED : getResources().getColor(R.color.from_label));
    }
    
    /**
     * Example: 51 effective entries show a warning whose positive button calls send0, while 50 go
     * straight to send0. Either way, send0 still runs the full validation.
     */
    private void send() {
        if (attachmentsEditor.getEffectiveEntries().size() > MAX_ATTACHMENTS_COUNT) {
            // Any earlier warning dialog is closed first, so only one is ever held in
            // tooManyAttachmentsDialog.
            dismissTooManyAttachmentsDialog();
            tooManyAttachmentsDialog = createTooManyAttachmentsDialog(
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            send0();
                        }
                    });
            tooManyAttachmentsDialog.show();
            dismissProgress();
        } else {
            send0();
        }
    }

    private AlertDialog createTooManyAttachmentsDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is formatted with MAX_ATTACHMENTS_COUNT, and the positive button uses the
        // listener passed in.
        builder.setTitle(string.error).setMessage(getString(string.new_letter_too_many_attachments, MAX_ATTACHMENTS_COUNT))
                .setCancelable(true).setPositiveButton(string.new_letter_send, listener)
                .setNegativeButton(string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; no send happens.
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    private void dismissTooManyAttachmentsDialog() {
        if (tooManyAttachmentsDialog != null) {
            tooManyAttachmentsDialog.dismiss();
            tooManyAttachmentsDialog = null;
        }
    }

    /**
     * Strict greater-than, so a total of exactly 20,971,520 bytes still passes.
     */
    private boolean isAttachmentsTooBig() {
        return attachmentsEditor.getTotalSize() > 20971520L; //20 * 1024 * 1024 (20MB)
    }

    /**
     * Checks run in this order: network, total attachment size, an empty To field, then the
     * recipients. The first failure shows a message, closes any progress dialog and returns false.
     * Subclasses change the sender and recipient rules through hasNoSender and hasBadRecipient.
     */
    protected boolean validateBeforeSend() {
        if (!MiscUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
            dismissProgress();
            return false;
        }
        if (isAttachmentsTooBig()) {
            Dialogs.showToastResource(getActivity(), string.mapp_too_big_attach);
            dismissProgress();
            return false;
        }
        if (hasNoSender()) {
            Dialogs.showToastResource(getActivity(), string.mapp_err_no_sender);
            dismissProgress();
            return false;
        }
        // The scan stops at the first field that returns an address, and errorStringId follows it:
        // the To message when To has one, else the Cc message, else the Bcc message. Example: if
        // nothing is returned for To and Cc returns "bob", then addr is "bob" with the Cc message.
        int errorStringId = string.mapp_err_bad_sender;
        String addr = findFirstValidAddress(toView.getRecipientsString());
        if (addr == null) {
            addr = findFirstValidAddress(copyView.getRecipientsString());
            errorStringId = string.mapp_err_bad_сс;
            if (addr == null) {
                addr = findFirstValidAddress(blindCopyView.getRecipientsString());
                errorStringId = string.mapp_err_bad_bсс;
            }
        }
        if (hasBadRecipient(addr)) {
            // The returned address is formatted into the chosen message.
            String errorPattern = getActivity().getString(errorStringId, addr);
            Dialogs.showToast(getActivity(), errorPattern);
            dismissProgress();
            return false;
        }
        return true;
    }

    /**
     * By default any returned address counts as bad; null means every checked field passed.
     */
    protected boolean hasBadRecipient(String recipient) {
        return recipient != null;
    }

    /**
     * Only To is required; an empty To fails even when Cc or Bcc hold addresses.
     */
    protected boolean hasNoSender() {
        return toView.isEmpty();
    }

    protected void trackScreenOpenFlurry() {
        Flurry.mailSendStarted();
    }

    /**
     * After validation, the progress dialog opens and the text fields are read into a builder at
     * once. The action then sends that builder each time access is granted, so later edits to the
     * text fields do not change it.
     */
    protected void send0() {
        if (validateBeforeSend()) {
            CharSequence text = getResources().getText(R.string.mailbox_sending_message);
            showProgress(text);
            trackScreenOpenFlurry();
            final SendMailParameters.Builder builder = buildSendParameters();
            AccessibilityAction action = new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder access) throws AccessibilityException {
                    doSend(access, builder);
                }
            };
            accessAndRun(action);
        }
    }

    private SendMailParameters.Builder buildSendParameters() {
        SendMailParameters.Builder builder = newSendParameters();
        applyFields(builder);
        return builder;
    }

    /**
     * Follows the same path as send0, but with draft parameters and no validation;
     * confirmSaveDraft checks only the network before calling it.
     */
    protected void saveDraft() {
        showProgress(getResources().getText(R.string.mapp_save_draft_progress));
        trackScreenOpenFlurry();
        final SendMailParameters.Builder builder = buildDraftParameters();
        AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder access) throws AccessibilityException {
                doSend(access, builder);
            }
        };
        accessAndRun(action);
    }

    private SendMailParameters.Builder buildDraftParameters() {
        SendMailParameters.Builder builder = newDraftParameters();
        applyFields(builder);
        return builder;
    }

    /**
     * Shared by send and draft. To, Cc and Bcc come from their views as strings, the body is
     * converted to HTML, the pending captcha text is included, and the editor itself is passed
     * rather than a copy of its entries.
     */
    private void applyFields(SendMailParameters.Builder builder) {
        builder.setAttachmentsEditor(attachmentsEditor).setTo(toView.getRecipientsString())
                        .setSubject(subjectView.getText().toString()).setMessageBody(getBodyHtml())
                        .setCaptcha(captchaText).setCc(copyView.getRecipientsString())
                        .setBcc(blindCopyView.getRecipientsString()).setHtml(true);
    }

    /**
     * The callback's onAccessed runs the same action again with itself as callback, so the action
     * is retried whenever access is regained. Cancel starts ClearTaskActivity in a new, cleared
     * task and finishes this activity; denied access does nothing.
     */
    private void accessAndRun(final AccessibilityAction action) {
        accessor.access(action, new AccessCallBack() {
            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public boolean onCancelled() {
                Intent intent = new Intent(getActivity(), ClearTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                getActivity().finish();
                return true;
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    /**
     * Html.toHtml escapes special characters in the plain text and keeps its line breaks as HTML
     * markup.
     */
    protected String getBodyHtml() {
        String str = bodyView.getText().toString();
        return Html.toHtml(new SpannableString(str));
    }

    /**
     * Overridable factories for the builder type; drafts use DraftEditSendMailParameters.Builder
     * by default.
     */
    protected SendMailParameters.Builder newSendParameters() {
        return new SendMailParameters.Builder();
    }

    protected SendMailParameters.Builder newDraftParameters() {
        return new DraftEditSendMailParameters.Builder();
    }

    /**
     * A new ProgressHandler is made for each attempt and attached to the builder before sending
     * starts with the current spinner login; results return through its handleMessage.
     */
    private void doSend(AccessCallBackHolder holder, SendMailParameters.Builder builder)
            throws AccessibilityException {
        progressHandler = new ProgressHandler(this);
        builder.setProgressHandler(progressHandler);
        dataManager.startSendingMailMessage(getLogin(), holder, builder);
    }

    protected String getLogin() {
        return getCurrentProfile().getLogin();
    }

    /**
     * Prefers the spinner's selected profile and falls back to the mailbox context's profile when
     * no item is selected. It needs actionBar, so it must not run before setupTopBar.
     */
    private MailboxProfile getCurrentProfile() {
        return actionBar.getSpinnerSelectedItem() == null
                ? dataManager.getMailboxContext().getProfile() : (MailboxProfile) actionBar.getSpinnerSelectedItem();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a BaseMailActivity; onCreate's auth check uses the accessor
        // taken here.
        accessor = ((BaseMailActivity) activity).getAccessor();
    }

    /**
     * Runs the auth check through the accessor; regained access retries it, cancel finishes the
     * activity, and denial does nothing.
     */
    private void checkAuth() {
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder access) throws AccessibilityException {
                dataManager.checkAuthAccessOrThrow();
            }
        };
        accessor.access(action, new AccessCallBack() {

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public boolean onCancelled() {
                getActivity().finish();
                return true;
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    /**
     * Extension of the display name for tracking, or "no_ext" when there is none.
     */
    private static String getExtension(MailAttacheEntry entry) {
        String ext = FileUtils.getExtension(entry.getDisplayName());
        return TextUtils.isEmpty(ext) ? "no_ext" : ext;
    }

    /**
     * Sets how the window reacts to the soft keyboard, before the layout is inflated.
     */
    private void updateSoftInputMode() {
        if (!(this instanceof NewMailFragment)) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
    
    
    /**
     * Routes each result by request code: 1, 4, 8 and 9 are address-book picks,
     * REQUEST_ATTACH_ACTION is the chosen attach type, 3 the file browser, REQUEST_MEDIA_BROWSER
     * the media browser and 7 the system content picker. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        if (reqCode == 1 || reqCode == 4 || reqCode == 8
                || reqCode == 9) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            String address = intent.getStringExtra("contact_email");
            String recipient = intent.getStringExtra("contact_display_name");

            // Recreates the adapters when none exists yet, so addIgnoredEmail below has a target.
            if (addressAdapter == null) {
                resetAddressAdapters();
            }
            // Runs before the empty check, so the address is handed to the adapter even when it is
            // null or empty.
            addressAdapter.addIgnoredEmail(address);

            if (address == null || TextUtils.isEmpty(address)) {
                return;
            }

            if (reqCode == 1) {
                toView.addRecipient(recipient, address);
                toView.requestFocus();
            } else if (reqCode == 4) {
                copyView.addRecipient(recipient, address);
                copyView.requestFocus();
            } else if (reqCode == 8) {
                blindCopyView.addRecipient(recipient, address);
                blindCopyView.requestFocus();
            } else if (reqCode == 9) {
                copyBlindCopyView.requestFocus();
                copyView.addRecipient(recipient, address);
            }
        } else if (reqCode == REQUEST_ATTACH_ACTION) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen item arrives as a serializable extra and is compared by identity with
                // the SelectAttachActions constants.
                handleAttachAction((ActionListDialog.ActionItem) intent.getSerializableExtra("extra_item_click_action"));
            }
        } else if (reqCode == 3) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // The file browser returns a list of paths; each path becomes a local-file entry, and
            // the gallery then scrolls to its end.
            List<String> attachments = intent.getStringArrayListExtra("EXT_FILE_SET");
            addFilesFromList(attachments);
            scrollAttachmentsToEnd();

        } else if (reqCode == REQUEST_MEDIA_BROWSER) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // The media browser returns a HashSet, so entries are added in the set's iteration
            // order.
            @SuppressWarnings("unchecked") HashSet<String> attachments = (HashSet<String>) intent
                    .getSerializableExtra("EXT_FILE_SET");
            addFilesFromSet(attachments);
            scrollAttachmentsToEnd();

        } else if (reqCode == 7) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // The returned Uri is queried for one row. A usable DATA path gives a local-file
            // entry; otherwise the row's size and name give a remote entry that keeps the Uri
            // string.
            Uri result = intent.getData();
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(result, null, null, null, null);
                if (cursor != null) {
                    ArrayList<MailAttacheEntry> items = new ArrayList<MailAttacheEntry>();
                    if (cursor.moveToFirst()) {
                        int fileIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        String filePath = null;
                        // filePath is assigned inside the condition, so the else branch always
                        // sees a non-blank path.
                        if (fileIndex < 0 || (filePath = cursor.getString(fileIndex)) == null
                                || filePath.trim().length() == 0) {
                            // getColumnIndex gives -1 when the provider lacks SIZE or
                            // DISPLAY_NAME, so a zero size or the Uri's last segment is used then.
                            int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                            long size = sizeIndex < 0 ? 0 : cursor.getLong(sizeIndex);
                            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                            String name = nameIndex < 0 ? result.getLastPathSegment() : cursor.getString(nameIndex);
                            MailAttacheEntryRemote attache = new MailAttacheEntryRemote(getActivity(), size, name);
                            attache.setUri(result == null ? "" : result.toString());
                            items.add(attache);
                        } else {
                            // A path containing "http" replaces the whole body with that text, and
                            // no attachment is added.
                            if (filePath.contains("http")) {
                                bodyView.setText(filePath, TextView.BufferType.SPANNABLE);
                                return;
                            }
                            // File.length returns 0 when the path does not exist, so such an entry
                            // gets size 0.
                            File file = new File(filePath);
                            MailAttacheEntryLocalFile entry = new MailAttacheEntryLocalFile(getActivity(),
                                    file.length(), file.getName(), file.getAbsolutePath());
                            Uri uri = Uri.fromFile(file);
                            entry.setUri(uri == null ? "" : uri.toString());
                            items.add(entry);
                        }
                    }
                    if (items.size() > 0) {
                        // Scrolls only when the gallery already had entries, so a first attachment
                        // leaves it at the start.
                        boolean hasItems = attachmentsEditor.hasAttachments();
                        attachmentsEditor.addEntries(items);
                        if (hasItems) {
                            scrollAttachmentsToEnd();
                        }
                    }
                } else {
                    // Without a cursor, the Uri's path is used when it names an existing file;
                    // otherwise the whole Uri string is passed as the path.
                    if (new File(result.getPath()).exists()) {
                        addFiles(result.getPath());
                    } else {
                        addFiles(result.toString());
                    }
                }
            } finally {
                // Closed in finally, so the cursor is also released on the early return for an
                // http path.
                if (cursor != null) {
                    cursor.close();
                }

            }
        } 
    }

    private void scrollAttachmentsToEnd() {
        // Integer.MAX_VALUE asks the gallery to scroll as far as it can, bringing the last entry
        // into view.
        attachmentsGallery.scrollTo(Integer.MAX_VALUE);
    }

    /**
     * Builds one local-file entry per path and passes them to the editor in a single addEntries
     * call.
     */
    private void addFilesFromList(List<String> attachments) {
        ArrayList<MailAttacheEntry> unboxedItems = new ArrayList<MailAttacheEntry>();
        for (String file : attachments) {
            unboxedItems.add(createAttachment(file));
        }
        attachmentsEditor.addEntries(unboxedItems);
    }

    /**
     * Takes varargs; it scrolls to the end only when entries existed before the addition.
     */
    private void addFiles(String... items) {
        boolean hasItems = attachmentsEditor.hasAttachments();
        ArrayList<MailAttacheEntry> unboxedItems = new ArrayList<MailAttacheEntry>();
        for (String file : items) {
            MailAttacheEntry createAttachment = createAttachment(file);
            unboxedItems.add(createAttachment);
        }
        attachmentsEditor.addEntries(unboxedItems);
        if (hasItems) {
            scrollAttachmentsToEnd();
        }
    }

    private void addFilesFromSet(HashSet<String> attachments) {
        ArrayList<MailAttacheEntry> unboxedItems = new ArrayList<MailAttacheEntry>();
        for (String file : attachments) {
            unboxedItems.add(createAttachment(file));
        }
        attachmentsEditor.addEntries(unboxedItems);
    }

    /**
     * Size comes from File.length and the name from the last path element; the Uri is a file Uri
     * of the absolute path.
     */
    private MailAttacheEntry createAttachment(String file) {
        File f = new File(file);
        MailAttacheEntryLocalFile entry = new MailAttacheEntryLocalFile(getActivity(), f.length(),
                f.getName(), f.getAbsolutePath());
        Uri uri = Uri.fromFile(f);
        entry.setUri(uri == null ? "" : uri.toString());
        return entry;
    }

    protected void trackScreenOpen() {
        Flurry.newMailOpened();
    }
    
    
    /**
     * When the flag is set, this press only clears it; otherwise the press is tracked and the
     * picker opens.
     */
    private void handleAttachPress() {
        if (!attachPickerOpened) {
            Flurry.attachClicked();
            showAttachDialog();
        } else {
            attachPickerOpened = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Dialogs tied to the old view are closed before the view is torn down.
        dismissProgress();
        dismissTooManyAttachmentsDialog();
        super.onDestroyView();
    }
    
    

    /**
     * Returns the first parsed email for which MiscUtils.hasEmailShape is false, or null when
     * every parsed address passes that check.
     */
    public static String findFirstValidAddress(String addresses) {
        MailAddress[] list = AddressParser.parse(addresses);
        for (MailAddress address : list) {
            String email = address.getEmail();
            if (!MiscUtils.hasEmailShape(email)) {
                return email;
            }
        }
        return null;
    }

    /**
     * Replaces any open progress dialog with a new one. Both its cancel button and its cancel
     * event call cancelMessageSending.
     */
    @SuppressLint("NewApi")
    protected void showProgress(CharSequence progresText) {
        if (progressDialog != null) {
            dismissProgress();
        }
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataManager.cancelMessageSending();
            }
        };
        HoloProgressDialog dialog = new FileSendingProgressDialog(getActivity(), progresText.toString(), cancelListener);
        dialog.setOnCancelListener(new CancelSendListener());
        progressValue = 0;
        progressDialog = dialog;
        progressDialog.show();
        // The message view is looked up only after show, then limited to two lines with an end
        // ellipsis so updateAttachProgress can show a label line and a file-name line.
        progressMessageView = (TextView) dialog.findViewById(id.message);
        progressMessageView.setMaxLines(2);
        progressMessageView.setEllipsize(TextUtils.TruncateAt.END);
    }

    protected void configureProgressDialog(HoloProgressDialog dialog) {
        dialog.setTitle(getResources().getText(R.string.mailbox_sending_message));
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Closes progress and shows a generic failure toast; the form stays open.
     */
    private void showOperationError() {
        dismissProgress();
        Toast.makeText(getActivity(), string.operation_unsuccess, Toast.LENGTH_SHORT).show();
    }

    private String errorMessage;
    
    /**
     * A null or empty message means success: a toast with successStringId, then the activity
     * finishes. Otherwise the text is kept in errorMessage, which DIALOG_MESSAGE also reads, and
     * shown in a MessageDialog that allows state loss.
     */
    private void showSendError(String errMessage, int successStringId) {
        dismissProgress();
        if (errMessage == null || errMessage.length() <= 0) {
            Toast.makeText(getActivity(), successStringId, 1000).show();
            getActivity().finish();
        } else {
            this.errorMessage = errMessage;
            MessageDialog.newInstance(errorMessage).showAllowingStateLoss(getFragmentManager(), SEND_ERROR_DIALOG_TAG);
        }
    }

    /**
     * Builds and shows the dialog for the id and returns it; an unknown id returns null and shows
     * nothing. Captcha OK stores the typed text in captchaText, which the next send or draft
     * includes.
     */
    protected Dialog createDialog(int id) {
        Dialog returnVal = null;
        android.view.LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        switch (id) {
            case DIALOG_CAPTCHA:
                final View captchaView = inflater.inflate(R.layout.mailbox_captcha_request_dialog,
                        null);
                builder.setView(captchaView);
                builder.setTitle(R.string.mailbox_captcha_request_dialog_title);
                ImageView imageView = (ImageView) captchaView
                        .findViewById(R.id.mailbox_captcha_request_imageview);
                imageView.setImageBitmap(captchaBitmap);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText captchaEditText = (EditText) captchaView
                                .findViewById(R.id.mailbox_captcha_request_edittext);
                        captchaText = captchaEditText.getText().toString();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                returnVal = builder.create();
                break;
            case DIALOG_MESSAGE:
                builder.setMessage(errorMessage);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                returnVal = builder.create();
                break;
            case DIALOG_CANCEL_CONFIRM:
                builder.setMessage(R.string.mailbox_create_new_cancel_confirm);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                // A null listener means No only closes the dialog.
                builder.setNegativeButton(R.string.no, null);
                returnVal = builder.create();
        }
        if (returnVal != null) {
            returnVal.show();
        }
        return returnVal;
    }

    /**
     * Cleared on the first resetAddressAdapters call.
     */
    private boolean firstAdapterReset = true;

    /**
     * Each non-null view receives its own new adapter, and addressAdapter ends up holding the last
     * one created. The drop-downs are then reopened where suitable.
     */
    private void resetAddressAdapters() {
        if (toView != null) {
            addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            toView.initInputView(addressAdapter);
        }
        if (copyView != null) {
            addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            copyView.initInputView(addressAdapter);
        }
        if (blindCopyView != null) {
            addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            blindCopyView.initInputView(addressAdapter);
        }
        showAddressDropDowns();
        if (firstAdapterReset) {
            firstAdapterReset = false;
        }
    }

    /**
     * Reopens suggestions only for inputs that have both focus and text; it does nothing without
     * an activity or once the fragment is detached.
     */
    private void showAddressDropDowns() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        
        AutoCompleteTextView input = toView.getInputView();
        if (input.getText().toString().length() != 0 && input.isFocused()) {
            input.showDropDown();
        }
        input = copyView.getInputView();
        if (input.getText().toString().length() != 0 && input.isFocused()) {
            input.showDropDown();
        }
        input = blindCopyView.getInputView();
        if (input.getText().toString().length() != 0 && input.isFocused()) {
            input.showDropDown();
        }
    }


    /**
     * Clears focus from the focused child, then opens the picker that matches the action; an
     * unmatched item does nothing.
     */
    private void handleAttachAction(ActionListDialog.ActionItem clickAction) {
        View focusedChild = rootView.getFocusedChild();
        if (focusedChild != null) {
            focusedChild.clearFocus();
        }
        if (clickAction == SelectAttachActions.SELECT_FILE) {
            openFileBrowser();
        } else if (clickAction == SelectAttachActions.SELECT_IMAGE) {
            openMediaBrowser();
        } else if (clickAction == SelectAttachActions.SELECT_FROM_OTHER_APP) {
            openContentPicker();
        }
    }

    private void openFileBrowser() {
        Intent intent = new Intent(getActivity(), FileBrowserActivity.class).putExtra(
                "extra_only_folder", false);
        // Results under code 3 come back as a list of paths in "EXT_FILE_SET".
        startActivityForResult(intent, 3);
    }

    private void openMediaBrowser() {
        Intent intent = new Intent(getActivity(), MediaBrowserActivity.class);
        startActivityForResult(intent, REQUEST_MEDIA_BROWSER);
    }

    private void openContentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("*/*");
        // Accepts any MIME type; the result comes back under code 7 as a Uri.
        startActivityForResult(intent, 7);
    }

    void showAttachDialog() {
        ActionListDialog dialog = ActionListDialog.newInstance(string.mapp_attach_select_dialog_title, SelectAttachActions.values());
        // The choice is handled in onActivityResult under REQUEST_ATTACH_ACTION.
        dialog.setTargetFragment(this, REQUEST_ATTACH_ACTION);
        dialog.show(getFragmentManager());
    }

    /**
     * The max is the sum of the added entries' sizes and the progress is the uploaded byte count.
     * Example: added files of 300 and 700 bytes give a max of 1000, so 500 bytes shows half.
     */
    private void updateAttachProgress(MailAttacheEntry entry, int progress, int size) {
        if (progressDialog != null) {
            // The file name is ellipsized to the message view's current width so it fits on the
            // second line.
            String str = getActivity().getString(string.laoding_attachments_label) + '\n'
                    + TextUtils.ellipsize(entry.getDisplayName(), progressMessageView.getPaint(),
                            progressMessageView.getWidth(), TextUtils.TruncateAt.END);
            progressDialog.setMessage(str);
            progressDialog.setMax((int)totalAttachmentSize());
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Sums getAddedEntries only; entries from getEntries are not counted.
     */
    private long totalAttachmentSize() {
        long size = 0;
        for (MailAttacheEntry entry : attachmentsEditor.getAddedEntries()) {
            size += entry.getSize();
        }
        return size;
    }
    /**
     * True only when attachments are unchanged, To and Cc are empty, the body equals the current
     * profile's signature, and the subject is empty. Bcc is not checked, so a form holding only
     * copy-to-self addresses still counts as empty.
     */
    public boolean isDraftEmpty() {
        return !attachmentsEditor.hasChanges()
                && TextUtils.isEmpty(toView.getRecipientsString())
                && TextUtils.isEmpty(copyView.getRecipientsString())
                && bodyView.getText().toString().equals(getDefaultBody())
                && subjectView.getText().length() == 0;
    }
    /**
     * With no profile the login is null, and buildSignature then reads the signature stored for a
     * null account.
     */
    protected String getDefaultBody() {
        MailboxProfile profile = getCurrentProfile();
        String account = profile != null ? profile.getLogin() : null;
        return buildSignature(account);
    }

    /**
     * An empty login reads the signature for a null account. A blank signature gives "", and any
     * other gives separator, delimiter and signature. Example: "Bob" gives "\n\n--\nBob".
     */
    private String buildSignature(String account) {
        String signature;
        if (TextUtils.isEmpty(account)) {
            signature = Dialogs.nullToEmpty(BaseSettingsActivity.getSignature(getActivity(), null));
        } else {
            signature = Dialogs.nullToEmpty(BaseSettingsActivity.getSignature(getActivity(), account));
        }
        return TextUtils.isEmpty(signature.trim()) ? "" : SIGNATURE_SEPARATOR + SIGNATURE_DELIMITER
                + signature;
    }

    /**
     * Only the network is checked; with no connection a toast appears and nothing is saved.
     */
    public void confirmSaveDraft() {
        Flurry.saveDraftClicked();
        if (!MiscUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
        } else {
            saveDraft();
        }
    }

    public void showExitDialog() {
        SaveDraftDialog dialog = new SaveDraftDialog();
        dialog.setTargetFragment(this, 0);
        // The form is set as target so the dialog can call confirmSaveDraft on it.
        dialog.show(getFragmentManager());
    }

    /**
     * Declining the dialog discards the draft and closes the activity; accepting saves it through
     * the target form, which the fragment manager keeps across a restore.
     */
    public static class SaveDraftDialog extends DialogFragment {

        public SaveDraftDialog() {
            // Cancelable, so backing out of the dialog leaves the form open without saving.
            setCancelable(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            org.holoeverywhere.app.AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
            builder.setTitle(getString(string.mapp_save_draft_progress));
            builder.setMessage(getString(string.mapp_save_draft));
            builder.setPositiveButton(getString(string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((NewMailFragment) getTargetFragment()).confirmSaveDraft();
                }
            });
            builder.setNegativeButton(getString(string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Flurry.draftDiscarded();
                    // Finishes through the dialog's own activity, without touching the target
                    // fragment.
                    SaveDraftDialog.this.getSupportActivity().finish();
                }
            });
            return builder.create();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Recipient strings are saved so restoreState can parse them back with AddressParser; the
        // combined copy field is not saved.
        outState.putString("to", toView.getRecipientsString());
        outState.putString("cc", copyView.getRecipientsString());
        outState.putString("bcc", blindCopyView.getRecipientsString());
        // The editor's serializable state is restored in restoreState under the same key.
        outState.putSerializable(ATTACHMENTS_STATE_KEY, attachmentsEditor.saveState());
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the fragment weakly, so a send in progress does not keep a destroyed fragment alive.
     * Messages are dropped after clearFragment or once the fragment has no activity. Codes: 1 is
     * upload progress, 2 and 3 are operation errors, 4 is the send result and 5 is the draft
     * result.
     */
    protected static class ProgressHandler extends Handler {

        private WeakReference<NewMailFragment> fragmentRef;

        /**
         * Called from onDetach; later messages then find no fragment.
         */
        protected void clearFragment() {
            fragmentRef.clear();
        }

        public ProgressHandler(NewMailFragment fragment) {
            fragmentRef = new WeakReference<NewMailFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef == null) {
                return;
            }
            NewMailFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                case 3:
                    fragment.showOperationError();
                    break;
                case 4:
                    // msg.obj is the error text; null or empty means success and finishes the
                    // activity.
                    fragment.showSendError((String) msg.obj, R.string.mapp_send_success);
                    break;
                case 5:
                    fragment.showSendError((String) msg.obj, R.string.mapp_save_drafts_success);
                    break;
                case 1:
                    AttachmentsUploader.UploadProgress status = (AttachmentsUploader.UploadProgress) msg.obj;
                    // UploadProgress provides the entry being uploaded and its byte count for the
                    // progress bar.
                    fragment.updateAttachProgress(status.getEntry(), status.getBytes(), 0);
                    break;
            }
        }
    }

    @Override
    public boolean isBackConsumed() {
        // Back is never consumed here; the top-bar back action does its own draft check.
        return false;
    }

    /**
     * Attached to each progress dialog, so cancelling it, such as with back, also stops the send.
     */
    protected class CancelSendListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            dataManager.cancelMessageSending();
        }

    }

    /**
     * Each action carries a title resource for the picker list and a tag resource;
     * handleAttachAction compares the returned item with these constants.
     */
    public enum SelectAttachActions implements ActionListDialog.ActionItem {
        SELECT_FILE(string.mapp_attach_select_file, string.tag_attach_file),
        SELECT_IMAGE(string.mapp_attach_select_image, string.tag_attach_image_or_video),
        SELECT_FROM_OTHER_APP(string.mapp_attach_select_from_another_app,
                string.tag_attach_by_external_app);

        int titleRes;

        int tagRes;

        SelectAttachActions(int titleRes, int tagRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(titleRes);
        }

        @Override
        public String getTagValue(Context context) {
            return context.getResources().getString(tagRes);
        }
    }

    /**
     * Tracks the login last placed in blindCopyView and, on each selection, asks that view to
     * replace it with the new profile's login. Example: switching from a to b replaces a with b,
     * and a later switch to c replaces b.
     */
    class ProfileSelectedListener implements AdapterView.OnItemSelectedListener {

        private String selectedLogin;

        public ProfileSelectedListener(String selectedLogin) {
            super();
            this.selectedLogin = selectedLogin;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            MailboxProfile p = (MailboxProfile) parent.getItemAtPosition(position);
            String newLogin = p.getLogin();
            blindCopyView.updateRecipient(selectedLogin, newLogin);
            selectedLogin = newLogin;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the weak reference makes any later progress message a no-op.
        if (progressHandler != null) {
            progressHandler.clearFragment();
        }
    }

    /**
     * Builds a comma-terminated list of extensions from both existing and added entries, such as
     * "pdf,no_ext,", and reports it with the added count and the network type.
     */
    private void trackSendAttachments() {
        if (attachmentsEditor != null && attachmentsEditor.hasAttachments()) {
            StringBuilder builder = new StringBuilder();
            String delimiter = ",";
            for (MailAttacheEntry entry : attachmentsEditor.getEntries()) {
                builder.append(getExtension(entry)).append(delimiter);
            }
            for (MailAttacheEntry entry : attachmentsEditor.getAddedEntries()) {
                builder.append(getExtension(entry)).append(delimiter);
            }
            Flurry.attachmentsSent(attachmentsEditor.getAddedEntries().size(), builder.toString(), FeedbackFragment.getNetworkType(getSupportActivity().getApplicationContext()));
        }
    }    

    protected final ActionBar.Action sendAction = new ActionBar.Action(drawable.ic_top_bar_send) {
        @Override
        protected void onAction() {
            // Tracking runs before send, so it is recorded even when validation later fails.
            trackSendAttachments();
            send();
        }
    };
    

    private final ActionBar.Action backAction = new ActionBar.Action(drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            // An untouched form closes at once; otherwise the save-draft dialog decides.
            if (isDraftEmpty()) {
                getActivity().finish();
            } else {
                showExitDialog();
            }
       }
    };
    
     protected final ActionBar.Action attachAction = new ActionBar.Action(drawable.ic_top_bar_attach) {
         @Override
         protected void onAction() {
             // Goes through handleAttachPress, so the attachPickerOpened flag can suppress opening
             // the picker.
             handleAttachPress();
         }
     };


}
