/*
 * Runs a mailbox search. The MailboxSearch from the intent becomes a SearchMailsFragment argument,
 * and results opened there go through openMessage with an extra marking that they came from
 * search. Cancelled folder access closes the activity, and the menu button does nothing.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class SearchActivity extends BaseMailActivity implements MailMessageListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_mails);
        Intent intent = getIntent();
        // Without an intent, an empty-query search is used; an intent lacking the extra still
        // yields null.
        MailboxSearch mailboxSearch = intent != null ?
                (MailboxSearch) intent.getSerializableExtra("extra_search_query") : new MailboxSearch("");
        // A recreated activity gets its fragment restored by the system.
        if (savedInstanceState == null) {
            SearchMailsFragment searchFragment = new SearchMailsFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("extra_search_query", mailboxSearch);
            searchFragment.setArguments(arguments);
            addFragment(R.id.fragment_container, searchFragment);
        }
    }

    @Override
    public void onMessageOpened(MailMessage message) {
        openMessage(message);
    }

    @Override
    public void onMenuPressed() {
    }

    @Override
    protected Intent createReadIntent(MailMessage message) {
        Intent intent = super.createReadIntent(message);
        // Added on top of the base read intent. Messages in folder 500001 do not get it, because
        // openMessage calls createReadIntent only for other folders.
        intent.putExtra("extra_from_search", true);
        return intent;
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        finish();
    }
}
