/*
 * Hosts AccountAvatarAndNameFragment in R.id.fragment_container, adding it only on first creation.
 * Its own addFragment does a plain add-and-commit.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

public class AccountAvatarAndNameActivity extends BaseMailActivity {

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_avatar_name);
        // A recreated activity gets its fragment restored by the system, so add it only on first
        // creation.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, new AccountAvatarAndNameFragment());
        }
    }

    @Override
    protected void addFragment(final int idContainer, final Fragment fragment)
    {
        // The fragment is added and committed without a back stack entry, so Back leaves the
        // activity rather than removing the fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(idContainer, fragment);
        transaction.commit();
    }

    /**
     * Left empty; no folder-access handling happens in this activity.
     */
    public void onFolderAccessCancelled(MailBoxFolder mailBoxFolder) {
    }
}
