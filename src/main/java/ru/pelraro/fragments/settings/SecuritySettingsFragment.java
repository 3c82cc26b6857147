/*
 * Lists the valid mailbox accounts and lets the user end the sessions of one of them. Tapping
 * terminate on a row checks the network, then shows TerminateSessionsDialog targeted at this
 * fragment; confirmation comes back through onActivityResult with the login, which is handed to
 * the data manager. On an OK status the list is reloaded, and if the ended account is the current
 * one an access check runs through the accessor to sign in again. The accessor comes from the host
 * activity in onAttach and the data manager from the application in onCreate, both before the view
 * is built.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.util.MiscUtils;

@Log.LogConfig(level = Log.Level.D, tag = "SecuritySettingsFragment")
public class SecuritySettingsFragment extends Fragment {
    private static final Log log = Log.forClass(AccountAvatarAndNameFragment.class);

    /**
     * Shared by showTerminateDialog and onActivityResult to recognise the dialog's result.
     */
    private static int requestCode = 432;
    /**
     * Fragment manager tag under which the confirmation dialog is shown.
     */
    private static String terminateTag = "TERMINATE_SESSIONS_TAG";

    private SessionListAdapter accountsAdapter;
    
    protected CommonDataManager dataManager;

    protected SimpleAccessor accessor;

    private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().finish();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseMailActivity, or this cast fails on attach.
        accessor = ((BaseMailActivity) getActivity()).getAccessor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must be a MailApplication for this cast to hold.
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
            android.os.Bundle savedInstanceState) {
        View root = (ViewGroup) inflater.inflate(R.layout.security_settings_fragment, container, false);

        final ActionBar actionbar = (ActionBar) root.findViewById(R.id.top_bar);
        actionbar.setTitle(R.string.security);
        actionbar.setLeftAction(backAction);

        ListView accountsList = (ListView) root.findViewById(R.id.accounts_list);

        // The footer holds the hint text under the list; setupAccountsList adds it before setting
        // the adapter, which older ListView versions require.
        View footerView = inflater.inflate(R.layout.account_options_footer_view, null, false);
        TextView footerTitle = (TextView) footerView.findViewById(R.id.text1);
        footerTitle.setText(R.string.tap_to_terminate);

        setupAccountsList(accountsList, footerView);

        return root;
    }

    private List<MailboxProfile> loadActiveProfiles() {
        // Only profiles whose isValid is true get a row; the list is read again from the data
        // manager on every call.
        List<MailboxProfile> activeProfiles = new ArrayList<MailboxProfile>();
        for (MailboxProfile profile : dataManager.getAccounts()) {
            if (profile.isValid()) {
                activeProfiles.add(profile);
            }
        }

        return activeProfiles;
    }

    private void setupAccountsList(ListView accountsList, View footerView) {

        accountsAdapter = new SessionListAdapter(getActivity(), loadActiveProfiles(),
                new SessionListAdapter.SessionListener() {

                    @Override
                    public void onTerminateSessions(MailboxProfile profile) {
                        // Offline, no dialog is shown and a toast asks to restore the connection
                        // instead.
                        if (MiscUtils.isNetworkAvailable(getActivity())) {
                            showTerminateDialog(profile.getLogin());
                        } else {
                            Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        accountsList.addFooterView(footerView);
        accountsList.setAdapter(accountsAdapter);
    }

    private void showTerminateDialog(String accountName) {
        TerminateSessionsDialog dialog = TerminateSessionsDialog.newInstance(accountName);
        // Targeting this fragment with requestCode lets the dialog call onActivityResult here
        // directly on confirm.
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getFragmentManager(), terminateTag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed terminate dialog passes this test; data then carries the login under
        // profileExtraKey.
        if (requestCode == SecuritySettingsFragment.requestCode && resultCode == Activity.RESULT_OK) {
            String profileName = data.getStringExtra(TerminateSessionsDialog.profileExtraKey);
            terminateSession(profileName);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void terminateSession(final String profileName) {
        // The listener gets the finished command, cast to ServerRequest to read its status.
        dataManager.terminateSession(profileName, new RequestArbitor.CompletionListener() {

            @Override
            public void onCommandComplete(Command command) {
                ServerRequest request = (ServerRequest) command;
                handleTerminateResult(profileName, request.getStatus());
            }
        });
    }

    public void refreshAccounts() {
        // Replaces the adapter's profiles with a fresh read of valid accounts, so ended accounts
        // drop out.
        accountsAdapter.setProfiles(loadActiveProfiles());
        accountsAdapter.notifyDataSetInvalidated();
    }

    private void handleTerminateResult(final String profileName, ServerRequest.Status status) {
        // The result can arrive after the fragment is detached; isAdded guards getActivity and the
        // toasts.
        if (isAdded()) {
            switch (status) {
                case OK:
                    refreshAccounts();
                    // Ending the current account's own sessions also needs a new sign-in, so
                    // reauthorize runs only for that account.
                    if (isCurrentAccount(profileName)) {
                        reauthorize();
                    }
                    break;
                case ERROR_CONNECTION_TIMEOUT:
                    Toast.makeText(getActivity(), R.string.network_error_timeout, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getActivity(), R.string.terminate_sessions_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void reauthorize() {

        // Built once and kept final so the callback below can run the same action again.
        final AccessibilityAction action = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                if (isAdded()) {
                    new AuthAccess(getActivity(), dataManager.getMailboxContext()).checkAccess();
                    refreshAccounts();
                }
            }
        };
        accessor.access(action, new AccessCallBack() {

            @Override
            public void onAccessDenied() {
            }

            @Override
            public void onAccessed() {
                // Once access is granted the same action runs again with this same callback.
                accessor.access(action, this);
            }

            @Override
            public boolean onCancelled() {
                // On cancel the whole task is cleared, ClearTaskActivity starts in a new task and
                // this activity finishes; the method then returns true.
                Intent intent = new Intent(getActivity(), ClearTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                getActivity().finish();
                return true;
            }

        });
    }

    private boolean isCurrentAccount(String accountName) {
        // Matches by login string against the profile of the current mailbox context.
        return dataManager.getMailboxContext().getProfile().getLogin().equals(accountName);
    }

}
