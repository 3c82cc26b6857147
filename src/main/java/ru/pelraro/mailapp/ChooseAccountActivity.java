/*
 * Picks a mail account and opens its folder or filter settings, chosen by the intent action. It
 * reads the app data manager's virtual accounts. With none it closes. With exactly one SMS-type
 * account that is not marked unauthorized, it opens settings directly and closes without showing a
 * list. Otherwise it shows a list, and tapping an item opens settings only for such a pending SMS
 * account.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.LayoutInflater;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AccountChooserAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.ui.AnalyticActivity;

public class ChooseAccountActivity extends AnalyticActivity implements AdapterView.OnItemClickListener {

    /**
     * Extra key that carries the chosen login to the settings activities.
     */
    public static final String EXTRA_ACCOUNT_LOGIN = "account_login";
    private AccountChooserAdapter accountAdapter;
    private ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            ChooseAccountActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            throw new IllegalArgumentException("Should specify Action");
        }


        MailApplication application = (MailApplication) getApplicationContext();

        List<VirtualAccount<?>> virtualAccounts = application.getDataManager().getVirtualAccounts();

        // No accounts means nothing to choose, so the activity closes with no UI.
        if (virtualAccounts.isEmpty()) {
            finish();
        } else if (virtualAccounts.size() == 1) {
            VirtualAccount virtualAccount = virtualAccounts.get(0);
            AccountManager am = AccountManager.get(this);
            // The shortcut applies only to a single account that passes isLoginSmsPending. A
            // single account that fails the check still gets a one-row list.
            if (isLoginSmsPending(am, virtualAccount.getLogin())) {
                openSettingsFor(virtualAccounts.get(0));
                finish();
            } else {
                showAccountList(virtualAccounts);
            }
        } else {
            showAccountList(virtualAccounts);
        }
    }

    private void showAccountList(List<VirtualAccount<?>> virtualAccounts) {
        setContentView(R.layout.account_chooser);

        final ListView listView = (ListView) findViewById(R.id.listView);
        // Adds a footer whose text is set and then hidden. Passing false for isSelectable keeps
        // the footer from being clicked.
        View settingsView = LayoutInflater.from(this).inflate(R.layout.account_options_footer_view, null, false);
        TextView settingsOptionTextView = (TextView) settingsView.findViewById(R.id.text1);
        settingsOptionTextView.setText(R.string.tap_to_terminate);
        settingsView.findViewById(R.id.text1).setVisibility(View.GONE);
        listView.addFooterView(settingsView, new Object(), false);
        accountAdapter = new AccountChooserAdapter(this, virtualAccounts);
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(this);

        final ActionBar topBar = (ActionBar) findViewById(R.id.top_bar);
        topBar.setLeftAction(backAction);
        topBar.setTitle(R.string.choose_account);
    }

    /**
     * The action is compared with two string resources. Any other action starts nothing.
     */
    private void openSettingsFor(VirtualAccount<?> virtualAccount) {
        if (getString(R.string.action_folders_settings).equals(getIntent().getAction())) {
            Intent intent = new Intent(this, FoldersSettingsActivity.class);
            intent.putExtra(EXTRA_ACCOUNT_LOGIN, virtualAccount.getLogin());
            startActivity(intent);
        } else if (getString(R.string.action_filters).equals(getIntent().getAction())) {
            Intent intent = new Intent(this, FiltersSettingsActivity.class);
            intent.putExtra(EXTRA_ACCOUNT_LOGIN, virtualAccount.getLogin());
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccountManager am = AccountManager.get(this);
        // Taps on accounts that are not pending SMS logins are ignored.
        if (isLoginSmsPending(am, accountAdapter.getAccount(position).getLogin())) {
            openSettingsFor(accountAdapter.getAccount(position));
        }
    }

    public static boolean isSmsAccountPending(AccountManager am, Account account) {
        String type = am.getUserData(account, "type");
        if (!TextUtils.isEmpty(type)) {
            // An empty or missing "type" gives false. A type string that is not an
            // Authenticator.Type name makes valueOf throw.
            return Authenticator.Type.SMS == Authenticator.Type.valueOf(type) && !isUnauthorized(account.name, am);
        }
        return false;
    }

    /**
     * Checks the first account whose name equals login. If no account matches, the result is
     * false.
     */
    public static boolean isLoginSmsPending(AccountManager am, String login) {
        boolean result = false;
        for (Account account : am.getAccountsByType("com.my.mail")) {
            if (account.name.equals(login)) {
                result = isSmsAccountPending(am, account);
                break;
            }
        }
        return result;
    }

    public static boolean isUnauthorized(String login, AccountManager am) {
        final Account account = new Account(login, "com.my.mail");
        // Reads user data for an Account rebuilt from the login and the app's account type. The
        // result is true only when "key_unauthorized" holds "value_unauthorized".
        return "value_unauthorized".equals(am.getUserData(account, "key_unauthorized"));
    }
}
