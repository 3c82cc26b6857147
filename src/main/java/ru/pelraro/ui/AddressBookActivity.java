/*
 * Hosts AddressBookFragment as a contact picker. The selected contact's email and display name go
 * back to the caller as a RESULT_OK result under the two public extra keys, and then the activity
 * closes. Cancelling folder access also closes it, but without setting a result, which leaves the
 * platform's default canceled result.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class AddressBookActivity extends BaseMailActivity implements ContactSelectionListener {

    /**
     * Callers read the picked contact's email from the result intent under this key and its
     * display name under the next one.
     */
    public static final String contactEmailExtra = "contact_email";
    public static final String contactDisplayNameExtra = "contact_display_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);
        // A recreated activity gets its fragment restored by the system.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, AddressBookFragment.newInstance());
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        final Intent intent = new Intent();
        intent.putExtra(contactEmailExtra, contact.getEmail());
        intent.putExtra(contactDisplayNameExtra, contact.getDisplayName());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        finish();
    }
}
