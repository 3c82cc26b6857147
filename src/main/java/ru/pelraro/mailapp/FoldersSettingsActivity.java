/*
 * Hosts FolderSettingsFragment for the login passed in the account_login extra, filling the whole
 * content area. Because of the tag check, the fragment is added only on first creation, and a
 * recreated activity keeps the one restored for it. Every onCreate logs a folders view to Flurry.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.pelraro.fragments.mailbox.FolderSettingsFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.Flurry;

public class FoldersSettingsActivity extends BaseMailActivity {

    private static final String TAG_FOLDERS_FRAGMENT = "folders_settings_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment f = fragmentManager.findFragmentByTag(TAG_FOLDERS_FRAGMENT);
        if (f == null) {
            final FolderSettingsFragment foldersFragment = FolderSettingsFragment.newInstance(getIntent().getStringExtra("account_login"));
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(android.R.id.content, foldersFragment, TAG_FOLDERS_FRAGMENT);
            ft.commit();
        }
        Flurry.logFoldersView();
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // Do nothing
    }

}
