/*
 * Runs the contacts SyncAdapter directly against PhoneContacts, preloaded with a com.google
 * contact, and reads the resulting raw contact and settings rows with SQL. It checks the merge
 * into phone contacts and that a second sync keeps the same result. It also checks that turning
 * addressbook_sync off leaves only the app's own address book filled, and that flipping the switch
 * in SettingsActivity removes and restores the merged contacts.
 */
package ru.pelraro.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.contact.Contact;

/** Job 21: the contacts sync puts the address book in the system contacts under the com.my.mail account. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncJobTest extends StandInTest {

    /**
     * Lists one row per raw contact that has an email. The name join is a left join, so a contact
     * without a name row still appears.
     */
    private static final String CONTACTS = "SELECT r.account_type, e.data1, n.data2, n.data3 FROM raw_contacts r"
            + " JOIN data e ON e.raw_contact_id = r._id AND e.mimetype = 'vnd.android.cursor.item/email_v2'"
            + " LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name' ORDER BY e.data1";
    /**
     * Ordered by email. rows prints a null column as null, so the trailing space after Bank means
     * an empty family name, not a missing one.
     */
    private static final List<String> MERGED = List.of("com.my.mail bob@pelraro.ru Bob Jones",
            "com.my.mail carol@example.org Carol White", "com.google dave@example.org Dave Brown",
            "com.my.mail notice@bank.example Bank ");
    private PhoneContacts phone;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        phone = PhoneContacts.register();
        phone.add("com.google", "Dave", "Brown", "dave@example.org");
        alice = StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
    }

    private void sync() {
        new SyncAdapter(app, true).onPerformSync(alice, new Bundle(), "com.my.mailbox.contacts", null, new SyncResult());
    }

    @Test
    public void syncMergesTheAddressBookIntoSystemContacts() {
        sync();
        assertEquals(MERGED, phone.rows(CONTACTS));
        ContentValues gone = new ContentValues();
        gone.put(RawContacts.ACCOUNT_NAME, alice.name);
        gone.put(RawContacts.ACCOUNT_TYPE, alice.type);
        gone.put(RawContacts.SOURCE_ID, "1");
        // A raw contact of alice's account with source id 1 and no data rows. The inner email join
        // keeps it out of CONTACTS either way, so the next check shows only that the second sync
        // leaves the merged rows as they were.
        phone.insert(RawContacts.CONTENT_URI, gone);
        sync();
        assertEquals(MERGED, phone.rows(CONTACTS));
        // One settings row for alice's account after two syncs, with 1 in the last column.
        assertEquals(List.of("alice@pelraro.ru com.my.mail 1"), phone.rows("SELECT * FROM settings"));
    }

    @Test
    public void withTheSettingOffOnlyTheAppsAddressBookIsFilled() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("addressbook_sync", false).commit();
        sync();
        assertEquals(List.of("com.google dave@example.org Dave Brown"), phone.rows(CONTACTS));
        try (Cursor local = app.getContentResolver().query(Contact.CONTENT_URI, null, null, null, null)) {
            // Three rows, as many as the com.my.mail entries in MERGED.
            assertEquals(3, local.getCount());
        }
    }

    /** Clicks the settings switch and runs the service it starts. */
    private void toggle(SettingsActivity settings) {
        // Clearing first makes getNextStartedService return the service this click starts, not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("addressbook_sync".equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(app).getNextStartedService();
        // The started intent is handled on the test thread, so its changes are in place when
        // toggle returns.
        Robolectric.buildService(SystemContactsManagerService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void theSettingsSwitchRemovesAndRestoresTheMergedContacts() {
        sync();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The setting starts on, as the first test's merge shows, so this click turns it off.
        toggle(settings);
        assertEquals(List.of("com.google dave@example.org Dave Brown"), phone.rows(CONTACTS));
        assertEquals(List.of(), phone.rows("SELECT * FROM settings"));
        toggle(settings);
        assertEquals(MERGED, phone.rows(CONTACTS));
    }
}
