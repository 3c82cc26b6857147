/*
 * Shows search suggestions as single text rows, one per item value. Items are supplied from
 * outside. setItems does not notify, so the caller must call notifyDataSetChanged afterwards.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.widget.TextView;

import ru.pelraro.fragments.mailbox.SearchSuggestion;

public class MessageSuggestAdapter extends BaseAdapter {

    private Context context;
    private List<SearchSuggestion> items;

    public MessageSuggestAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Until items are set the list is empty, and getItem gives null.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String text = items.get(position).getValue();
        final MessageViewHolder holder;
        // Only newly inflated rows get a holder; recycled rows reuse the one in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_suggest_message, null);
            holder = new MessageViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.suggestion);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }
        // A null value leaves the row's current text in place.
        if (text != null) {
            holder.text.setText(text);
        }
        return convertView;
    }

    public void setItems(List<SearchSuggestion> items){
        this.items = items;
    }



    private static class MessageViewHolder {
        TextView text;
    }
}
