/*
 * Activity that shows the security settings fragment in its container and ignores cancelled folder
 * access.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

public class SecuritySettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_settings);

        // Only on first creation; after recreation the fragment manager brings back the added
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            final SecuritySettingsFragment fragment = new SecuritySettingsFragment();
            addFragment(R.id.fragment_container, fragment);
        }
    }

    /**
     * Adds the fragment to the given container.
     */
    @Override
    protected void addFragment(final int containerViewId, final Fragment fragment) {
        // Commits a plain add with no back stack entry, so Back does not remove the fragment by
        // itself.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(containerViewId, fragment);
        transaction.commit();
    }

    /**
     * Left empty, so cancelled folder access is ignored on this screen.
     */
    @Override
    public void onFolderAccessCancelled(final MailBoxFolder folder) {
    }

}
