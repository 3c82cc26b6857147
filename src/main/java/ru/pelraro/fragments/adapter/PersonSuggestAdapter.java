/*
 * Shows person suggestions from a list of NamedItem. Each row displays the item's value as the
 * contact name and its title as the email. It also displays an avatar that the application's
 * shared MailImageLoader fetches for the current account, using the title, the value and the
 * avatar_size integer resource. The list may be null, in which case the adapter is empty. setItems
 * only replaces the reference.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.NamedItem;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class PersonSuggestAdapter extends BaseAdapter {

    private final Context context;
    private List<NamedItem> items;

    public PersonSuggestAdapter(Context context, List<NamedItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is drawn until items are set.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for a null list. Otherwise get(i) throws for an index out of range.
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        // The item's hash code serves as the row id. This has no null guard, unlike getCount and
        // getItem.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The loader comes from the application object, so the application context must be a
        // MailApplication or the cast fails.
        MailImageLoader imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        NamedItem item = items.get(position);

        // A new row is inflated on every call. convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.search_suggest_person, null);
        TextView personName = (TextView) view.findViewById(R.id.contact_name);
        TextView personEmail = (TextView) view.findViewById(R.id.contact_email);
        int avatarSize = context.getResources().getInteger(R.integer.avatar_size);

        // Both the title and the value are passed to the loader, and the size comes from an
        // integer resource.
        imageLoader.displayAvatarForCurrentAccount((ImageView) view.findViewById(R.id.contact_avatar), item.getTitle(), item.getValue(), avatarSize, context);

        personName.setText(item.getValue());
        personEmail.setText(item.getTitle());
        return view;
    }

    public void setItems(List<NamedItem> items) {
        // Does not notify observers, so the caller must trigger a refresh.
        this.items = items;
    }
}
