/*
 * Follows contacts from sync to compose. A phone contact is registered, alice signs in and the
 * contacts sync runs. The recipients icon in a new mail then opens AddressBookActivity through the
 * intent that compose started for a result. The list must load four entries in a set order, and
 * picking Carol must put her in the To field once the book's result is handed back to compose. The
 * suggestion filter must then find contacts by email and by name.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.StandInServer;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.syncadapter.PhoneContacts;
import ru.pelraro.syncadapter.SyncAdapter;
import ru.pelraro.ui.writemail.FilledMailActivity;

@RunWith(RobolectricTestRunner.class)
public class AddressBookJobTest {

    @Test
    public void addressBookAndPhoneContactsAreListedPickedIntoComposeAndSuggested() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.register().add("com.google", "Dave", "Brown", "dave@example.org");
        MailServer server = StandInServer.start(app);
        try {
            Account alice = StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
            new SyncAdapter(app, true).onPerformSync(alice, new Bundle(), "com.my.mailbox.contacts", null, new SyncResult());
            FilledMailActivity compose = Robolectric.buildActivity(FilledMailActivity.class, new Intent(app.getString(R.string.action_new_mail))).setup().get();
            CompoundLetterView to = compose.findViewById(R.id.to);
            to.findViewById(R.id.users_icon).performClick();
            Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
            AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class, pick).setup().get();
            ListView list = book.findViewById(R.id.list);
            // The list fills asynchronously, so the test polls until the adapter holds all four
            // entries.
            StandInServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
            List<String> listed = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                listed.add(((Contact) list.getAdapter().getItem(i)).getEmail());
            }
            assertEquals(List.of("notice@bank.example", "dave@example.org", "bob@pelraro.ru", "carol@example.org"), listed);
            list.performItemClick(null, listed.indexOf("carol@example.org"), 0);
            // Hands the book's result code and intent to compose as the answer to the pick
            // request.
            shadowOf(compose).receiveResult(pick, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
            // The display name puts the family name first: White Carol.
            assertEquals("\"White Carol\" <carol@example.org>", to.getRecipientsString());
            AddressbookAutoCompleteAdapter adapter = new AddressbookAutoCompleteAdapter(book);
            AddressbookAutoCompleteAdapter.SuggestionFilter filter = (AddressbookAutoCompleteAdapter.SuggestionFilter) adapter.getFilter();
            // car matches the start of Carol's address.
            assertEquals("carol@example.org", filter.filterNow("car").get(0).email);
            // bro occurs in no email, only in Dave's family name Brown, so this match comes from
            // the name.
            assertEquals("dave@example.org", filter.filterNow("bro").get(0).email);
        } finally {
            server.stop();
        }
    }
}
