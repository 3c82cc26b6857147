/*
 * Shows a ViewFilterFragment built from the launching intent in a single container; on recreation,
 * the fragment the system restores is kept rather than added again. Cancelled folder access is
 * ignored, so the activity stays open.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.ViewFilterFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FilterActivity extends BaseMailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, ViewFilterFragment.fromIntent(getIntent()));
        }
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
    }

}
