/*
 * Lists the device's "com.google" accounts with an add-account footer, and turns a choice into an
 * OAuth login through the fragment tagged LOGIN_FRAGMENT. A picked account passes its name as the
 * login, while the footer passes null. The LoginListener callbacks show a progress dialog while
 * authentication runs and close it, with a toast, on failure or network error.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.widget.TextView;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.ctrl.CustomProgressDialog;
import ru.pelraro.util.Flurry;

@Log.LogConfig(tag = "GoogleAccountPickerActivity", level = Log.Level.D)
public class GoogleAccountPickerActivity extends BaseAuthActivity implements LoginFragment.LoginListener {

    private static final Log LOG = Log.forClass(GoogleAccountPickerActivity.class);

    /**
     * Read once in onCreate; accounts added or removed while the screen is open are not shown
     * until it is recreated.
     */
    private Account[] accounts;

    private AccountsAdapter accountsAdapter;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the list is built or the layout is set.
        loginWithIntentAccountType();
        getSupportActionBar().hide();
        accounts = getGoogleAccounts();

        setContentView(R.layout.google_account_picker_activity);

        final ListView listView = (ListView) findViewById(R.id.google_accounts_list);
        accountsAdapter = new AccountsAdapter(this, accounts);
        // The footer is added before setAdapter, which older platform versions require for list
        // footers.
        listView.addFooterView(createFooterView());
        listView.setAdapter(accountsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns null for the footer row instead of reading past the
                // array, and onAccountPicked ignores null.
                onAccountPicked((Account) listView.getItemAtPosition(position));
            }
        });

        findViewById(R.id.auth_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private View createFooterView() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View footerView = inflater.inflate(R.layout.add_google_account_footer, null, false);
        footerView.findViewById(R.id.add_new_google_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAccountClicked();
            }
        });
        return footerView;
    }

    private void onAccountPicked(Account account) {
        // Login starts only when showIfAccountDeleted returns false for the chosen name.
        if (account != null && !showIfAccountDeleted(account.name)) {
            hasAccount(account.name);
        }
    }

    private void onAddAccountClicked() {
        // A null login, unlike a picked account's name.
        hasAccount(null);
    }

    private void hasAccount(String account) {
        final LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
        // Expects a LoginFragment to exist under the tag LOGIN_FRAGMENT; no password is passed,
        // because the OAUTH type is used.
        loginFragment.login(account, null, Authenticator.Type.OAUTH);
    }

    /**
     * May be an empty array; the adapter also treats null as zero rows.
     */
    private Account[] getGoogleAccounts() {
        final AccountManager accountManager = AccountManager.get(this);
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts;
    }

    @Override
    public void authenticateWithBundle(String login, String accessToken, Bundle extras) {
        super.authenticateWithBundle(login, accessToken, extras);
    }

    @Override
    public void onAuthPending() {

    }

    @Override
    public void onFieldsInvalid(int errornum, String error, List<MailServerParametersRequest.ENUM_INVALID_FIELD> fieldArray) {

    }

    @Override
    public void onLoginCancelled() {

    }

    @Override
    public void onAuthFailed() {
        dismissProgressDialog();
        Toast.makeText(this, R.string.mapp_err_auth, Toast.LENGTH_LONG).show();

        Flurry.logInvalidCredentialsError();
    }

    @Override
    public void onAuthStarted() {
        showProgressDialog();
    }

    @Override
    public void onAuthDone() {
        dismissProgressDialog();
    }

    @Override
    public void rememberEmailDomain(String error) {
        dismissProgressDialog();

        Flurry.logServerNetworkError();

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoadingChanged(boolean show) {

    }

    private void showProgressDialog() {
        progressDialog = new CustomProgressDialog(this);
        progressDialog.getMessageView().setText(R.string.progress_auth);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes later calls do nothing until the next onAuthStarted creates
            // a new dialog.
            progressDialog = null;
        }
    }

    @Override
    protected void onStop() {
        dismissProgressDialog();
        super.onStop();
    }

    /**
     * Shows each account name upper-cased in one reused row layout. getItemId always returns 0, so
     * item ids do not identify accounts.
     */
    private static class AccountsAdapter extends BaseAdapter {
        private final Account[] accounts;
        private final Context context;
        private final org.holoeverywhere.LayoutInflater inflater;

        public AccountsAdapter(Context context, Account[] accounts) {
            this.accounts = accounts;
            this.context = context;
            inflater = (org.holoeverywhere.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return accounts == null ? 0 : accounts.length;
        }

        @Override
        public Object getItem(int position) {
            return accounts[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a row only when no recycled view is given; a recycled row just gets its
                // text replaced.
                convertView = inflater.inflate(R.layout.google_accounts_list_item, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(R.id.google_account_name);
            textView.setText(accounts[position].name.toUpperCase());
            return convertView;
        }
    }
}
