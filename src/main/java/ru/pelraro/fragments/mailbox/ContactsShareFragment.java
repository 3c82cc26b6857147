/*
 * Lets the user pick contacts from a device list and sends a share request to the server on their
 * behalf. When the view is built, a loading dialog is shown and loader 0 is started; its result
 * arrives in onLoadFinished, which fills the list and closes the dialog. The send button checks
 * that 1 to 100 contacts are selected. It then asks the host activity's accessor for access, and
 * the granted action builds a command through the subclass and hands it to the data manager. The
 * command's completion either shows the subclass error text or finishes the activity.
 * ContactsLoader is a reusable AsyncTaskLoader base that queries a content URI and caches its list
 * across restarts.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.ShareChooserAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.net.RequestArbitor.CompletionListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Subclasses supply the loader for id 0, the share command and the error message; this class owns
 * the dialogs, the list and the send flow.
 */
public abstract class ContactsShareFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Inclusive upper bound: 100 selected contacts pass and 101 are rejected with a toast.
     */
    private static final int MAX_SELECTED_CONTACTS = 100;

    protected CommonDataManager dataManager;
    private ShareChooserAdapter contactsAdapter;
    private SimpleAccessor accessor;
    private ProgressDialog sendingDialog, loadingDialog;

    private final ActionBar.Action backListener = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().finish();
        }
    };

    /**
     * Runs when the server command finishes. The isAdded check skips all UI work once the fragment
     * has left its activity, because getActivity would then return null. Any status other than OK
     * keeps the screen open with a toast so the user can retry; OK closes the screen.
     */
    private final CompletionListener commandListener = new CompletionListener() {
        @Override
        public void onCommandComplete(Command command) {
            if (isAdded()) {
                dismissSendingDialog();
                if (((ServerCommand) command).getStatus() != ServerRequest.Status.OK) {
                    Toast.makeText(getActivity(), getErrorResId(), Toast.LENGTH_LONG).show();
                } else {
                    getActivity().finish();
                }
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The loader hands back an untyped Object, so this cast relies on the loader producing a
        // List of Contact, as ContactsLoader.queryContacts does.
        onContactsLoaded(loader, (List<Contact>) o);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application object to be a MailApplication; the data manager is shared with
        // subclasses through the protected field.
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.reg_share_chooser_fragment, container, false);
        contentView.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendShare();
            }
        });
        setupActionBar(contentView);
        setupContactsList(contentView);
        // The loading dialog is opened before the loader starts and is closed only in
        // onContactsLoaded.
        showLoadingDialog();
        getLoaderManager().initLoader(0, null, this);
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires the host to be a BaseMailActivity. Taking the accessor here means it is present
        // before any click on the send button.
        accessor = ((BaseMailActivity) activity).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes a still-visible sending dialog so it does not stay on an activity the fragment
        // has left.
        dismissSendingDialog();
    }

    private void setupActionBar(View rootView) {
        ActionBar topBar = (ActionBar) rootView.findViewById(R.id.top_bar);
        topBar.setTitle(R.string.reg_share_chooser_title);
        topBar.setLeftAction(backListener);
    }

    private void setupContactsList(View rootView) {
        contactsAdapter = new ShareChooserAdapter(getActivity());
        ListView contactsList = (ListView) rootView.findViewById(R.id.contacts_list);
        // The header is added before setAdapter, and as a selectable row, so list positions are
        // shifted by one relative to adapter positions.
        contactsList.addHeaderView(contactsAdapter.getHeaderView(), null, true);
        contactsList.setAdapter(contactsAdapter);
    }

    private void sendShare() {
        // This list is used only for validation; the access action below reads the selection again
        // when access is granted.
        final List<Contact> contacts = contactsAdapter.getSelectedContacts();
        if (hasInvalidSelection(contacts)) {
            return;
        }

        // Executed by the accessor once access is available. It builds the command from the
        // current selection, starts it through shareApp with commandListener, and passes the
        // returned command to the dialog so that cancelling the dialog cancels it.
        final AccessibilityAction accessibilityAction = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                StatusCommand command = buildShareCommand(contactsAdapter.getSelectedContacts());
                Command commandEnv = dataManager.shareApp(holder, command, commandListener);
                showSendingDialog(commandEnv);
            }
        };
        // If access is granted later, onAccessed runs the same action again. A denial does nothing
        // and leaves the screen open, while a cancel closes the activity and reports the cancel as
        // handled.
        accessor.access(accessibilityAction, new AccessCallBack() {
            @Override
            public void onAccessed() {
                accessor.access(accessibilityAction, this);
            }

            @Override
            public void onAccessDenied() {
            }

            @Override
            public boolean onCancelled() {
                getActivity().finish();
                return true;
            }
        });
    }

    /**
     * Returns true after showing a toast for an empty selection or one larger than
     * MAX_SELECTED_CONTACTS. For example, 0 gives the empty-selection message, 150 gives the limit
     * message, and 1 through 100 return false.
     */
    private boolean hasInvalidSelection(List<Contact> selectedContacts) {
        if (selectedContacts.size() == 0) {
            Toast.makeText(getActivity(), R.string.reg_share_chooser_empty_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (selectedContacts.size() > MAX_SELECTED_CONTACTS) {
            Toast.makeText(getActivity(), R.string.reg_share_chooser_exceed_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> contacts) {
        dismissLoadingDialog();
        contactsAdapter.setContacts(contacts);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's data when the loader is reset so the list never shows results from a
        // reset loader.
        contactsAdapter.clearContacts();
    }

    protected String getMessageType() {
        // The value comes from the host activity's intent; getStringExtra returns null when the
        // extra is absent.
        return getActivity().getIntent().getStringExtra("msg_type");
    }

    protected MailboxContext getMailboxContext() {
        return dataManager.getMailboxContext();
    }

    private void showSendingDialog(final Command command) {
        // Only one sending dialog exists; each send points its cancel listener at its own command.
        if (sendingDialog != null) {
            // While the dialog is visible, a second call returns here, so the cancel listener
            // keeps pointing at the first command.
            if (sendingDialog.isShowing()) {
                return;
            }
        } else {
            sendingDialog = new ProgressDialog(getActivity());
            sendingDialog.setMessage(getString(R.string.sending));
            // Outside touches cannot dismiss it; only a cancel, such as the back key, reaches the
            // command.
            sendingDialog.setCanceledOnTouchOutside(false);
        }
        sendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                command.cancel();
            }
        });
        sendingDialog.show();
    }

    private void dismissSendingDialog() {
        if (sendingDialog != null && sendingDialog.isShowing()) {
            sendingDialog.dismiss();
        }
    }

    private void showLoadingDialog() {
        // A new dialog is created on every call, and onCreateView calls this each time the view is
        // built.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Receives the adapter's current selection, which is already checked to hold 1 to
     * MAX_SELECTED_CONTACTS contacts.
     */
    protected abstract StatusCommand buildShareCommand(List<Contact> contacts);

    /**
     * String resource shown in a toast when the share command ends with a status other than OK.
     */
    protected abstract int getErrorResId();

    /**
     * Runs one content-resolver query off the main thread and turns the cursor into contacts
     * through buildContacts. The last list is kept in cachedContacts, so a restart redelivers it
     * without a new query. releaseContacts is an empty hook that subclasses may override.
     */
    protected abstract static class ContactsLoader extends AsyncTaskLoader {

        protected abstract String[] getProjection();

        protected abstract Uri getContentUri();

        protected abstract String getSelection();

        protected abstract String getSortOrder();

        private final Context context;
        /**
         * Null means nothing is cached, which makes onStartLoading run a fresh query.
         */
        private List<Contact> cachedContacts = null;

        public ContactsLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void deliverResult(Object o) {
            // Every delivery goes through deliverContacts so that the cache stays in step with
            // what was delivered.
            deliverContacts((List<Contact>) o);
        }

        @Override
        public Object loadInBackground() {
            return queryContacts();
        }

        @Override
        public void onCanceled(Object o) {
            handleCanceled((List<Contact>) o);
        }

        public List<Contact> queryContacts() {
            // Selection arguments are always null, so getSelection must be a complete clause.
            Cursor cursor = context.getContentResolver().query(getContentUri(),
                    getProjection(), getSelection(), null, getSortOrder());
            cachedContacts = new ArrayList<Contact>();
            // A null cursor yields an empty list rather than null, and the finally block closes
            // the cursor even if buildContacts throws.
            if (cursor != null) {
                try {
                    cachedContacts.addAll(buildContacts(cursor));
                } finally {
                    cursor.close();
                }
            }
            return cachedContacts;
        }

        public void deliverContacts(List<Contact> contacts) {
            // Steps run in a fixed order: release on reset, then cache, then deliver only while
            // started, then call the release hook.
            if (isReset()) {
                // A result arrived after the loader was reset; release it.
                if (contacts != null) {
                    releaseContacts(contacts);
                }
            }
            cachedContacts = contacts;

            if (isStarted()) {
                // While stopped, the list is only cached, and onStartLoading delivers it later.
                super.deliverResult(contacts);
            }

            if (contacts != null) {
                releaseContacts(contacts);
            }
        }

        protected void releaseContacts(List<Contact> contacts) {

        }

        @Override
        protected void onStartLoading() {
            // A cached list is redelivered right away; otherwise a background load is forced.
            if (cachedContacts != null) {
                deliverContacts(cachedContacts);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        public void handleCanceled(List<Contact> contacts) {
            // Lets the base class handle the cancelled result first, then passes the list to the
            // release hook.
            super.onCanceled(contacts);
            releaseContacts(contacts);
        }

        @Override
        protected void onReset() {
            // Stops any running load and then clears the cache, so the next start queries again.
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            if (cachedContacts != null) {
                releaseContacts(cachedContacts);
                cachedContacts = null;
            }
        }

        /**
         * The cursor is closed by queryContacts afterwards, so implementations must not close it.
         */
        protected abstract Collection<Contact> buildContacts(Cursor cursor);

    }

}
