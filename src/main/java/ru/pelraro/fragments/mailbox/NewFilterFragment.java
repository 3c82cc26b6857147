/*
 * Form screen for creating a mail filter from sender addresses, a target folder and two options.
 * The Add action is enabled only while a folder name is shown and at least one address is entered.
 * Submitting also checks every address and the folder id, logs analytics events, and opens
 * CreateFilterDialog with the built parameters. The screen closes when that dialog returns
 * RESULT_OK for FILTER_REQUEST_CODE. The folder comes from MoveToFolderDialog, extra addresses
 * come from the address book, and the folder and addresses survive recreation through the saved
 * state.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.ctrl.dialogs.BaseCommandCompleteDialog;
import ru.pelraro.ctrl.dialogs.CreateFilterDialog;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.adapter.SearchFolderAdapter;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.MiscUtils;

public class NewFilterFragment extends Fragment {
    /**
     * Request codes let onActivityResult tell apart the folder picker, the address book and the
     * filter creation dialog.
     */
    private static final int FOLDER_REQUEST_CODE = 100;
    private static final int CONTACT_REQUEST_CODE = 101;
    protected static final int FILTER_REQUEST_CODE = 103;
    public static final String ACCOUNT_NAME_KEY = "account_name";
    /**
     * Used twice: as a String array in the arguments for prefill and as an ArrayList in the saved
     * state.
     */
    public static final String FROM_EMAILS_KEY = "from_emails";
    public static final String FOLDER_ID_KEY = "folder_id";
    public static final String FOLDER_NAME_KEY = "folder_name";

    private CompoundLetterView fromView;
    private CheckBox markAsReadBox;
    private CheckBox applyToInboxBox;
    private TextView folderView;
    private ActionBar actionBar;
    /**
     * Filled by validateFromEmails just before submit, or by the prefill. buildFilterParameters
     * reads it, so validation must run first.
     */
    private List<String> fromEmails;

    /**
     * -1 means no folder has been chosen yet, and canSubmit refuses to submit.
     */
    private long folderId = -1L;

    private final ActionBar.Action backListener = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().finish();
        }
    };

    private final ActionBar.Action addListener = new ActionBar.Action() {
        @Override
        protected int getTextRes() {
            return R.string.add;
        }

        @Override
        protected void onAction() {
            submit();
        }
    };

    private final CompoundLetterView.OnAddContactListener addressBookListener = new CompoundLetterView.OnAddContactListener() {
        @Override
        public void onAddContactClicked() {
            Intent contactIntent = new Intent(getActivity(), AddressBookActivity.class);
            // The chosen address comes back in onActivityResult under CONTACT_REQUEST_CODE.
            startActivityForResult(contactIntent, CONTACT_REQUEST_CODE);
        }
    };

    private final View.OnClickListener moveToListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog calls this fragment's onActivityResult directly with FOLDER_REQUEST_CODE;
            // allowing state loss lets it show even after state has been saved.
            DialogFragment folderSelectionDialog = MoveToFolderDialog.newInstance(getArguments().getString(ACCOUNT_NAME_KEY));
            folderSelectionDialog.setTargetFragment(NewFilterFragment.this, FOLDER_REQUEST_CODE);
            folderSelectionDialog.showAllowingStateLoss(getFragmentManager(), "FOLDER_SELECTION_DIALOG");
        }
    };

    private final View.OnClickListener markAsReadToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The whole row toggles the checkbox, not only the box itself.
            markAsReadBox.setChecked(!markAsReadBox.isChecked());
        }
    };

    private final View.OnClickListener applyToInboxToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            applyToInboxBox.setChecked(!applyToInboxBox.isChecked());
        }
    };

    private final CompoundLetterView.OnInputChangedListener clearListener = new CompoundLetterView.OnInputChangedListener() {
        @Override
        public void onInputChanged() {
            resetFromField();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-evaluates the Add action after every edit of the typed address.
            updateActionBar();
        }
    };

    private CompoundLetterView.OnRecipientsChangedListener addressChangeListener = new CompoundLetterView.OnRecipientsChangedListener() {
        @Override
        public void onRecipientsChanged() {
            updateActionBar();
            resetFromField();
        }
    };

    protected void submit() {
        // canSubmit must come first because it fills fromEmails, which runCreateFilter uses
        // through buildFilterParameters.
        if (canSubmit()) {
            trackSubmit();
            runCreateFilter();
        }
    }

    private void resetFromField() {
        // Before Jelly Bean, the hint is shown only when there are no address bubbles. On later
        // versions, an input with no bubbles and no typed text is reset to empty. The view's own
        // watcher is detached during setText so the reset does not trigger it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (fromView.getBubbleCount() == 0) {
                fromView.getInputView().setHint(getString(R.string.filter_from_hint));
            } else {
                fromView.getInputView().setHint(null);
            }
        } else {
            if (fromView.getBubbleCount() == 0 && TextUtils.isEmpty(fromView.getTypedRecipient())) {
                fromView.getInputView().removeTextChangedListener(fromView.getTextWatcher());
                fromView.getInputView().setText("");
                fromView.getInputView().addTextChangedListener(fromView.getTextWatcher());
            }
        }
    }

    public static Fragment newInstance(String accountName) {
        Fragment fragment = new NewFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ACCOUNT_NAME_KEY, accountName);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newInstance(String accountName, String[] fromArray) {
        Fragment fragment = new NewFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ACCOUNT_NAME_KEY, accountName);
        bundle.putStringArray(FROM_EMAILS_KEY, fromArray);
        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean canSubmit() {
        // Short-circuits, so the address check and its toast run only when an address is entered
        // and a folder is chosen.
        return !fromView.isEmpty() && folderId != -1 && validateFromEmails();
    }

    /**
     * Stops at the first invalid address and shows it in the toast; fromEmails is replaced only
     * when all addresses pass.
     */
    private boolean validateFromEmails() {
        List<String> emails = fromView.getRecipientAddresses();
        for (String email : emails) {
            if (!MiscUtils.isValidEmail(email)) {
                Toast.makeText(getActivity(), getString(R.string.invalid_email, email), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        fromEmails = new ArrayList<String>();
        fromEmails.addAll(emails);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_filter, container, false);
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.setLeftAction(backListener);
        actionBar.setActions(new ActionBar.Action[]{addListener});
        actionBar.setTitle(R.string.add_filter);
        fromView = (CompoundLetterView) view.findViewById(R.id.from);
        fromView.initInputView(new AddressbookAutoCompleteAdapter(getActivity()));
        fromView.setAddContactListener(addressBookListener);
        fromView.setRecipientsListener(addressChangeListener);
        fromView.getInputView().addTextChangedListener(textWatcher);
        fromView.setInputListener(clearListener);
        View moveToContainer = view.findViewById(R.id.moveTo);
        moveToContainer.setOnClickListener(moveToListener);
        folderView = (TextView) view.findViewById(R.id.folder);
        markAsReadBox = (CheckBox) view.findViewById(R.id.mark_as_read);
        applyToInboxBox = (CheckBox) view.findViewById(R.id.apply_to_inbox);
        view.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadToggle);
        view.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyToInboxToggle);

        String[] fromArray = getArguments().getStringArray(FROM_EMAILS_KEY);
        // Prefill happens only on first creation, and addFromEmails silently skips invalid
        // addresses.
        if (savedInstanceState == null && fromArray != null && fromArray.length > 0) {
            addFromEmails(fromArray);
        }

        // The prefill runs only on first creation; after recreation the saved addresses alone
        // are restored.
        restoreState(savedInstanceState);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the prefill or restore in onCreateView, so the Add action reflects those
        // addresses.
        updateActionBar();
    }

    private void addFromEmails(String[] emails) {
        fromEmails = new ArrayList<String>();
        for (String email : emails) {
            if (MiscUtils.isValidEmail(email)) {
                fromEmails.add(email);
                fromView.addRecipient(email, email);
            }
        }
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreFolder(savedInstanceState);
            restoreEmails(savedInstanceState);
        }
    }

    private void restoreFolder(Bundle savedInstanceState) {
        // Restores both the shown folder name and folderId, keeping them consistent with what
        // onSaveInstanceState wrote.
        folderView.setText(savedInstanceState.getString(FOLDER_NAME_KEY));
        folderId = savedInstanceState.getLong(FOLDER_ID_KEY);
    }

    private void restoreEmails(Bundle savedInstanceState) {
        ArrayList<String> emails = savedInstanceState.getStringArrayList(FROM_EMAILS_KEY);
        for (String email : emails) {
            fromView.addRecipient(email, email);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the folder id, the displayed folder name and the current addresses; fromEmails
        // itself is rebuilt at submit time.
        outState.putLong(FOLDER_ID_KEY, folderId);
        outState.putString(FOLDER_NAME_KEY, folderView.getText().toString());
        outState.putStringArrayList(FROM_EMAILS_KEY, fromView.getRecipientAddresses());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. The folder and contact branches need data, while the filter
        // branch closes the screen even without data.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == FOLDER_REQUEST_CODE) {
                    // A missing extra gives -1, which returns the form to the no-folder state.
                    folderId = data.getLongExtra("folderId", -1);
                    folderView.setText(data.getStringExtra("folderName"));
                    updateActionBar();
                } else if (requestCode == CONTACT_REQUEST_CODE) {
                    String newEmail = data.getStringExtra("contact_email");
                    // An empty or missing address is ignored.
                    if (!TextUtils.isEmpty(newEmail)) {
                        fromView.addRecipient(newEmail, newEmail);
                    }
                }
            }
            if (requestCode == FILTER_REQUEST_CODE) {
                getActivity().finish();
            }
        }
    }

    protected void updateActionBar() {
        actionBar.setActionEnabled(isFormComplete(), addListener);
    }

    protected boolean isFormComplete() {
        // Checks only that a folder name is shown and that addresses exist, not that they are
        // valid; invalid addresses are caught at submit by validateFromEmails.
        return !TextUtils.isEmpty(folderView.getText()) &&
                fromView.getRecipientAddresses().size() != 0;
    }

    protected void runCreateFilter() {
        String accountName = getArguments().getString(ACCOUNT_NAME_KEY);
        BaseCommandCompleteDialog dialog
                = CreateFilterDialog.newInstance(buildFilterParameters(), accountName);
        // With this fragment as the target, the dialog's result arrives under FILTER_REQUEST_CODE
        // and closes the activity.
        dialog.setTargetFragment(this, FILTER_REQUEST_CODE);
        dialog.show(getFragmentManager());
    }

    /**
     * Logs the add event every time, plus one event for each checked option.
     */
    private void trackSubmit() {
        trackCreateFilter();
        if (markAsReadBox.isChecked()) {
            Flurry.logFiltersMarkAsRead();
        }
        if (applyToInboxBox.isChecked()) {
            Flurry.logFiltersApplyToAll();
        }
    }

    protected void trackCreateFilter() {
        Flurry.logFiltersAdd();
    }

    /**
     * For example, with folder id 5, mark-as-read checked and apply unchecked, the result has the
     * addresses, mailbox id 5, unreadOnly true and no folder ids. Checking apply adds a single
     * folder id of 0.
     */
    protected FilterParameters buildFilterParameters() {
        FilterParameters.Builder orParam = new FilterParameters.Builder();
        orParam.setEmails(fromEmails)
                .setMailboxId(folderId)
                .setUnreadOnly(markAsReadBox.isChecked());
        if (applyToInboxBox.isChecked()) {
            orParam.setFolderIds(new Long[]{Long.valueOf(0L)});
        }
        return orParam.build();
    }

    /**
     * Accessors for subclasses that build on this form.
     */
    protected CompoundLetterView getFromView() {
        return fromView;
    }

    protected CheckBox getMarkAsReadBox() {
        return markAsReadBox;
    }

    protected TextView getFolderView() {
        return folderView;
    }

    protected ActionBar getActionBar() {
        return actionBar;
    }

    protected void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    protected boolean isApplyToInbox() {
        return applyToInboxBox.isChecked();
    }

    /**
     * Folder picker scoped to one account, which reports the chosen folder id and name back to its
     * target fragment.
     */
    public static class MoveToFolderDialog extends ru.pelraro.ctrl.dialogs.FolderSelectionDialog {
        private static final String ACCOUNT_NAME_EXTRA = "extra_account_name";

        public static ru.pelraro.ctrl.dialogs.FolderSelectionDialog newInstance(String accountName) {
            ru.pelraro.ctrl.dialogs.FolderSelectionDialog fragment = new MoveToFolderDialog();

            // The account name travels in its own argument so createAdapter can read it later.
            Bundle args = createArguments(R.string.mailbox_mailmessage_action_move_to_folder, 0L,"");
            args.putString(ACCOUNT_NAME_EXTRA, accountName);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        protected MailFoldersAdapter createAdapter() throws AccessibilityException {
            return new SearchFolderAdapter(getActivity(), getTargetFolderIds(),
                    getArguments().getString(ACCOUNT_NAME_EXTRA));
        }

        @Override
        protected void onFolderSelected(MailFoldersAdapter adapter, int index) {
            // Without a target fragment, picking a folder has no effect.
            if (getTargetFragment() != null) {
                Intent folderData = new Intent();
                folderData.putExtra("folderId", adapter.getFolder(index).getId());
                folderData.putExtra("folderName", adapter.getFolder(index).getName());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, folderData);
            }
        }
    }
}
