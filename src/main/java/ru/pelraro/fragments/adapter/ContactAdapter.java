/*
 * Shows contacts as rows with a display name, an email and, where the layout has one, an avatar
 * loaded through the application's shared image loader for the current account. Rows are reused
 * when possible but are looked up again on each bind, with no holder. setContacts replaces the
 * backing list without notifying the list, so the caller must trigger a redraw.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class ContactAdapter extends BaseAdapter {
    final private MailImageLoader imageLoader;
    final private LayoutInflater inflater;
    private final int avatarSize;
    private final Context context;
    /**
     * Replaced by setContacts, and read directly by getCount and getView.
     */
    private List<Contact> contacts;

    public ContactAdapter(List<Contact> contacts, Context context) {
        this.context = context;
        this.contacts = contacts;
        // The cast succeeds only if the context returns HoloEverywhere's LayoutInflater for this
        // service.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        avatarSize = (int) context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
    }

    /**
     * Does not call notifyDataSetChanged; the visible rows keep old data until the list is told to
     * refresh.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.address_book_list_item, null);
        }
        bindContact(convertView, contacts.get(position));
        return convertView;
    }

    private void bindContact(View container, Contact contact) {
        ((TextView) container.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
        ((TextView) container.findViewById(R.id.contact_email)).setText(contact.getEmail());

        // The avatar view is optional in the row layout; when it is absent, no image is requested.
        ImageView avatar = (ImageView) container.findViewById(R.id.contact_avatar);
        if (avatar != null) {
            // The avatar is looked up by email and display name.
            imageLoader.displayAvatarForCurrentAccount(avatar, contact.getEmail(), contact.getDisplayName(), avatarSize, context);
        }
    }
}
