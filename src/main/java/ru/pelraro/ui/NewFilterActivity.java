/*
 * Opens either the edit-filter or the new-filter fragment, depending on the intent's action. The
 * account is the intent's account_name extra or, if that is empty, the current profile's login.
 * The edit screen gets the filter_id extra and the new-filter screen gets the from_emails array;
 * any other action leaves the container empty.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.EditFilterFragment;
import ru.pelraro.fragments.mailbox.NewFilterFragment;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class NewFilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        if (savedInstanceState == null) {
            // The profile is read even when the intent supplies a login, so a current profile must
            // exist.
            MailboxProfile profile = getDataManager().getMailboxContext().getProfile();
            String accountName = profile.getLogin();
            if (getIntent() != null) {
                String intentLogin = getIntent().getStringExtra("account_name");
                if (!TextUtils.isEmpty(intentLogin)) {
                    accountName = intentLogin;
                }
                // The action is compared without a null check, so the intent must carry one.
                if (getIntent().getAction().equals(getString(R.string.action_edit_filter))) {
                    addFragment(R.id.fragment_container,
                            EditFilterFragment.newInstance(getIntent().getStringExtra("filter_id"), accountName));
                } else if (getIntent().getAction().equals(getString(R.string.action_add_filter))) {
                    addFragment(R.id.fragment_container,
                            NewFilterFragment.newInstance(accountName, getIntent().getStringArrayExtra("from_emails")));
                }
            }
        }
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
    }

}
