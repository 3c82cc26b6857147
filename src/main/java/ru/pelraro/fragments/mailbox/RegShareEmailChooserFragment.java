/*
 * Lets the user pick contacts that have an e-mail address and sends them an invite letter. It
 * plugs into ContactsShareFragment by supplying a label, a loader over the platform contacts
 * e-mail table, the command built from the selected contacts and an error string. The loader turns
 * each cursor row into a Contact whose connect data is the address.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.cmd.server.InviteLetterCommand;
import ru.pelraro.mailbox.content.contact.Contact;

public class RegShareEmailChooserFragment extends ContactsShareFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is reused, and only the chooser label text is replaced.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView labelView = (TextView) view.findViewById(R.id.chooser_label);
        labelView.setText(R.string.reg_share_chooser_mail_label);
        return view;
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new EmailContactLoader(getActivity());
    }

    @Override
    protected StatusCommand buildShareCommand(List<Contact> selectedContacts) {
        // The selected contacts go to InviteLetterCommand with the activity and the mailbox
        // context.
        return new InviteLetterCommand(getActivity(), getMailboxContext(), selectedContacts);
    }

    @Override
    protected int getErrorResId() {
        return R.string.reg_share_mail_error;
    }

    /**
     * Queries one row per e-mail entry, so a contact with several addresses yields several
     * Contacts.
     */
    protected static class EmailContactLoader extends ContactsLoader {

        public EmailContactLoader(Context context) {
            super(context);
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        }

        @Override
        protected String[] getProjection() {
            return new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA
            };
        }

        @Override
        protected String getSelection() {
            // Rows whose address is null, empty or a single '-' are excluded in the query itself.
            return ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL" + " AND "
                    + ContactsContract.CommonDataKinds.Email.DATA + " != ''" + " AND "
                    + ContactsContract.CommonDataKinds.Email.DATA + " != '-'";
        }

        @Override
        protected String getSortOrder() {
            // The sort is case-insensitive by display name, and the set below keeps this order.
            return ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }

        @Override
        protected Collection<Contact> buildContacts(Cursor cursor) {
            // The LinkedHashSet keeps cursor order and keeps once any contacts equal under
            // Contact's own equals.
            final Set<Contact> phones = new LinkedHashSet<Contact>();
            while (cursor.moveToNext()) {
                final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                // An empty-check repeats the query filter in case the provider returns such rows
                // anyway.
                if (!TextUtils.isEmpty(email)) {
                    Contact mailContact = new Contact();
                    mailContact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                    mailContact
                            .setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                    mailContact.setConnectData(email);
                    phones.add(mailContact);
                }
            }
            return phones;
        }
    }

}
