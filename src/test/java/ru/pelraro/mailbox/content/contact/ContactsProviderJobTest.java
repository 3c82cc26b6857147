/*
 * Checks that the contacts provider separates accounts: two contacts of different accounts are
 * inserted through the resolver, and a query on the account path of one returns only that
 * account's contact.
 */
package ru.pelraro.mailbox.content.contact;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsProviderJobTest {

    /**
     * Builds the row values for one contact, with the email words column derived from the address
     * by Contact.getEmailWords.
     */
    private static ContentValues contact(String email, String name, String account) {
        ContentValues values = new ContentValues();
        values.put(Contact.COL_NAME_EMAIL, email);
        values.put(Contact.COL_NAME_NAME, name);
        values.put(Contact.COL_NAME_ACCOUNT, account);
        values.put(Contact.COL_NAME_EMAIL_WORDS, Contact.getEmailWords(email));
        return values;
    }

    @Test
    public void keepsEachAccountsContactsApart() {
        // Registers the provider under its authority, so the resolver calls below reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(Contact.CONTENT_URI, contact("ann@mail.example", "Ann", "me@mail.example"));
        resolver.insert(Contact.CONTENT_URI, contact("bob@mail.example", "Bob", "other@mail.example"));

        Uri mine = Uri.withAppendedPath(Contact.CONTENT_URI, "account/me@mail.example");
        Cursor cursor = resolver.query(mine, new String[] {Contact.COL_NAME_EMAIL}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The projection holds only the email column, so it is column 0.
        assertEquals("ann@mail.example", cursor.getString(0));
        cursor.close();
    }
}
