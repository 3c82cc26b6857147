/*
 * Lets the user pick contacts that have a phone number and sends them an SMS invite. It plugs into
 * ContactsShareFragment the same way as the e-mail chooser: label, loader, share command and error
 * string. Here the loader reads the platform phone table, keeps only numbers the pattern accepts,
 * and stores each number as the contact's connect data.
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
import java.util.regex.Pattern;

import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.cmd.server.SendSmsCommand;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.bitmapfun.upgrade.SdkVersionCheck;

public class RegShareSmsChooserFragment extends ContactsShareFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView labelView = (TextView) view.findViewById(R.id.chooser_label);
        labelView.setText(R.string.reg_share_chooser_sms_label);
        return view;
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new SmsContactLoader(getActivity());
    }

    @Override
    protected StatusCommand buildShareCommand(List<Contact> selectedContacts) {
        // Unlike the e-mail chooser, this command also gets the message type from the base
        // fragment.
        return new SendSmsCommand(getActivity(), getMailboxContext(), selectedContacts, getMessageType());
    }

    @Override
    protected int getErrorResId() {
        return R.string.reg_share_sms_error;
    }

    /**
     * Queries one row per phone entry, so a contact with several numbers yields several Contacts.
     */
    protected static class SmsContactLoader extends ContactsLoader{

        /**
         * An optional leading '+' is followed by at least one digit, dot, space, parenthesis or
         * hyphen. Because matches() needs the whole string to fit, "+7 (900) 123-45-67" passes and
         * "12a" fails.
         */
        private final Pattern phonePattern = Pattern.compile("^\\+?[0-9. ()-]+?");

        public SmsContactLoader(Context context) {
            super(context);
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }

        @Override
        protected String[] getProjection() {
            // From Honeycomb on, DISPLAY_NAME_PRIMARY is read; buildContacts must pick the same
            // column, or getColumnIndex finds nothing.
            return new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                SdkVersionCheck.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER};
        }

        @Override
        protected String getSelection() {
            // Rows with a null, empty or '-' number are excluded before they reach buildContacts.
            return ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL" + " AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " != ''" + " AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " != '-' ";
        }

        @Override
        protected String getSortOrder() {
            // The sort always uses DISPLAY_NAME, whichever name column is projected.
            return ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }

        /**
         * Null and empty numbers are rejected before the pattern is tried.
         */
        boolean isPhoneNumber(String number) {
            return !TextUtils.isEmpty(number) && phonePattern.matcher(number).matches();
        }

        @Override
        protected Collection<Contact> buildContacts(Cursor cursor) {
            // The LinkedHashSet keeps the sorted cursor order and keeps once any contacts equal
            // under Contact's own equals.
            final Set<Contact> phones = new LinkedHashSet<Contact>();
            while (cursor.moveToNext()) {
                final String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (isPhoneNumber(phone)) {
                    Contact mailContact = new Contact();
                    mailContact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                    mailContact
                            .setDisplayName(cursor.getString(cursor.getColumnIndex(SdkVersionCheck.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME)));
                    mailContact .setConnectData(phone);
                    phones.add(mailContact);
                }

            }
            return phones;
        }

    }


}
