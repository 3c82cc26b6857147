/*
 * Drives a contact picker for sharing. Selection state lives on each Contact object, not in the
 * adapter. setContacts marks every contact selected. Tapping a row toggles that one contact.
 * Tapping the header selects all, or deselects all when all are already selected. After either
 * tap, updateCount rewrites the header's "selected" text, with the number highlighted, and
 * updateSelectAllIcon swaps the header icon. Then notifyDataSetChanged redraws the rows. Callers
 * place the view from getHeaderView above the list themselves.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

public class ShareChooserAdapter extends BaseAdapter {

    /**
     * Starts as an immutable empty list, so counting and iteration work before setContacts is
     * called.
     */
    private List<Contact> contacts = Collections.emptyList();
    private final LayoutInflater inflater;
    private final Context context;

    private View header;

    private TextView countView;

    public ShareChooserAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The header must exist before updateCount runs, because updateCount writes into
        // countView.
        initHeader();
    }

    private void initHeader() {
        header = inflater.inflate(R.layout.reg_share_chooser_head_view, null);
        countView = (TextView) header.findViewById(R.id.text);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On an empty list isAllSelected is false, so this asks to select all. That
                // changes nothing, and the count stays 0.
                setAllSelected(!isAllSelected());
                updateCount();
                updateSelectAllIcon();
            }
        });
        // Before any contacts are set, this shows a count of 0.
        updateCount();
    }


    public View getHeaderView() {
        return header;
    }

    private void updateCount() {
        // getSelectedContacts builds a new list on every call, so each update scans all contacts.
        final int count = getSelectedContacts().size();
        final String text = context.getString(R.string.reg_share_selected, count);
        SpannableString spannable = new SpannableString(text);
        // Colors as many leading characters as the count has digits. For example, a count of 12
        // colors characters 0 to 1. The highlight lands on the number only if the formatted string
        // begins with it.
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red_light)), 0, String.valueOf(count).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        countView.setText(spannable);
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
        return ((Contact) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactHolder holder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.reg_share_chooser_item, parent, false);
            holder = new ContactHolder(view);
            view.setTag(holder);
        } else {
            holder = (ContactHolder) (view = convertView).getTag();
        }
        final Contact contact = (Contact) getItem(position);
        if (contact != null) {
            holder.bind(contact);
        }
        return view;
    }

    public void setContacts(List<Contact> contacts) {
        // A null list is replaced by an empty one, so later loops never see null.
        this.contacts = contacts != null ? contacts : Collections.<Contact>emptyList();
        // Every new list starts fully selected. Because the flag is set on the Contact objects,
        // the caller's instances are changed too.
        setAllSelected(true);
        updateCount();
        notifyDataSetChanged();
    }

    public void clearContacts() {
        this.contacts = Collections.emptyList();
        // The header count and icon are not refreshed here.
        notifyDataSetInvalidated();
    }

    public void setAllSelected(boolean isSelected) {
        for (Contact contact : contacts) {
            contact.setSelected(isSelected);
        }
        // Rows must be redrawn so their checkboxes and backgrounds show the new state.
        notifyDataSetChanged();
    }

    /**
     * Returns a new list on each call, in adapter order. Changing it does not change the adapter.
     */
    public List<Contact> getSelectedContacts() {
        final List<Contact> selected = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            if (contact.isSelected()) {
                selected.add(contact);
            }
        }
        return selected;
    }

    /**
     * Selected rows get a flat color. Unselected rows get the list drawable back, which replaces
     * any color left on a recycled row.
     */
    private void setItemBackground(View view, boolean isSelected) {
        if (isSelected) {
            view.setBackgroundColor(context.getResources().getColor(R.color.grey_light));
        } else {
            view.setBackgroundResource(R.drawable.share_chooser_list);
        }
    }

    private boolean isAllSelected() {
        // The size check makes an empty list count as not all selected. Without it, 0 == 0 would
        // report true.
        return getSelectedContacts().size() == getCount() && getCount() > 0;
    }

    private void updateSelectAllIcon() {
        final ImageView icon = (ImageView) header.findViewById(R.id.icon);
        if (isAllSelected()) {
            // The icon shows select-all only when every contact is selected. Otherwise it shows
            // the unchecked box.
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_top_bar_select_all));
        } else {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_check_off));
        }
    }

    /**
     * An inner, non-static class, so its click handler can call the adapter's updateCount,
     * updateSelectAllIcon and notifyDataSetChanged.
     */
    private class ContactHolder {

        private View rowView;

        private CheckBox checkBox;

        private TextView nameView;

        private TextView dataView;

        private ContactHolder(View view) {
            rowView = view;
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            nameView = (TextView) view.findViewById(R.id.name);
            dataView = (TextView) view.findViewById(R.id.data);
            // Horizontal scrolling keeps long names and addresses on one line instead of wrapping.
            nameView.setHorizontallyScrolling(true);
            dataView.setHorizontallyScrolling(true);
        }

        private void bind(final Contact contact) {
            checkBox.setChecked(contact.isSelected());
            nameView.setText(contact.getDisplayName());
            dataView.setText(contact.getConnectData());

            // A new listener is set on every bind, so a recycled row toggles the contact it
            // currently shows.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    contact.setSelected(!contact.isSelected());
                    updateCount();
                    updateSelectAllIcon();
                    notifyDataSetChanged();
                }
            });

            // The background is set on every bind, as well as the checkbox state, so recycled rows
            // show the current selection.
            setItemBackground(rowView, contact.isSelected());
        }
    }
}
