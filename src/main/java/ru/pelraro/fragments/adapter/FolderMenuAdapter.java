/*
 * Backs a list of folder menu rows with a caller-supplied list of
 * FolderSectionAdapter.FolderMenuItem. getView reuses a recycled row when one is offered and fills
 * it from the item at that position: its icon on the left, its title as text, and its state
 * drawable on the right of the text.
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

import ru.pelraro.fragments.adapter.FolderSectionAdapter.FolderMenuItem;

public class FolderMenuAdapter extends BaseAdapter {

    /**
     * Held by reference and never copied, so the adapter reflects whatever list the caller passes
     * in.
     */
    private List<FolderMenuItem> items;

    private final Context context;
    private final LayoutInflater inflater;

    public FolderMenuAdapter(Context context, List<FolderMenuItem> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public FolderMenuItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getMenuItem(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // A null root means the row's layout params are not taken from the parent list.
            view = inflater.inflate(R.layout.folder_list_item, null);
        } else {
            view = convertView;
        }
        ImageView lefticonView = (ImageView) view.findViewById(R.id.left_icon);
        lefticonView.setImageResource(getMenuItem(position).iconRes);

        int stateIndication = getMenuItem(position).drawableRes;

        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(getMenuItem(position).title);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, stateIndication, 0);
        return view;
    }
}
