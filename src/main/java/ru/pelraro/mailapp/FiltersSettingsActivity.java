/*
 * Hosts FiltersFragment for the login passed in the account_login extra, filling the whole content
 * area. The fragment is added only when none with its tag exists, so a recreated activity keeps
 * the restored one. Every onCreate logs a filters view to Flurry, including recreations.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.pelraro.fragments.mailbox.FiltersFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.Flurry;

public class FiltersSettingsActivity extends BaseMailActivity {

    private static final String TAG_FILTERS_FRAGMENT = "filters_settings_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment f = fragmentManager.findFragmentByTag(TAG_FILTERS_FRAGMENT);
        if (f == null) {
            final FiltersFragment filtersFragment = FiltersFragment.newInstance(getIntent().getStringExtra("account_login"));
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(android.R.id.content, filtersFragment, TAG_FILTERS_FRAGMENT);
            ft.commit();
        }
        Flurry.logFiltersView();
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
    }

}
