package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.my.mail.R;

import mailserver.MailServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.StandInServer;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.syncadapter.SyncAdapter;

@RunWith(RobolectricTestRunner.class)
public class AddressBookJobTest {

    /** The phone's contacts provider, here with no contacts (Robolectric has none). */
    public static class NoPhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p == null ? new String[0] : p); }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void syncedAddressBookIsListedPickedAndSuggested() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(NoPhoneContacts.class, "com.android.contacts");
        MailServer server = StandInServer.start(app);
        try {
            Account alice = StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
            new SyncAdapter(app, true).onPerformSync(alice, new Bundle(), "com.my.mailbox.contacts", null, new SyncResult());
            AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
            ListView list = book.findViewById(R.id.list);
            StandInServer.await(() -> list.getAdapter() != null);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("carol@example.org".equals(((Contact) list.getAdapter().getItem(i)).getEmail())) {
                    list.performItemClick(null, i, i);
                }
            }
            assertEquals("carol@example.org", shadowOf(book).getResultIntent().getStringExtra(AddressBookActivity.contactEmailExtra));
            AddressbookAutoCompleteAdapter adapter = new AddressbookAutoCompleteAdapter(book);
            assertEquals("carol@example.org", ((AddressbookAutoCompleteAdapter.SuggestionFilter) adapter.getFilter()).filterNow("car").get(0).email);
        } finally {
            server.stop();
        }
    }
}
