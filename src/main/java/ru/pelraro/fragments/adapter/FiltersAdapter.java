/*
 * Shows mail filters sorted by Filter.UserComparator, one row per filter with a sender summary and
 * an action line built from the destination folder and the read flag. The edit, delete and info
 * click listeners stored here are attached only when a row is first inflated. On every bind, each
 * row's buttons are tagged with the current Filter, so one shared listener can tell which filter
 * was clicked.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.Filter;

public class FiltersAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private List<Filter> filters = new ArrayList<Filter>();

    public FiltersAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Sorts the caller's list in place and keeps that list as the adapter's data.
     */
    public void setFilters(final List<Filter> filters) {
        this.filters = filters;
        Collections.sort(filters, new Filter.UserComparator());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the order changes.
        return position;
    }

    /**
     * These must be set before rows are first inflated; recycled rows keep the listener they had
     * when created.
     */
    private View.OnClickListener editListener;
    private View.OnClickListener deleteListener;
    private View.OnClickListener filterInfoListener;

    public void setEditListener(View.OnClickListener editListener) {
        this.editListener = editListener;
    }

    public void setDeleteListener(View.OnClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setFilterInfoListener(View.OnClickListener filterInfoListener) {
        this.filterInfoListener = filterInfoListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.filters_settings_list_item, null);
            view.setTag(createHolder(view));
            view.findViewById(R.id.filter_info).setOnClickListener(filterInfoListener);
        } else {
            view = convertView;
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.fromView.setText(getFromText(position));
        // Joins the move_to string, a space and the destination folder name, then adds ", " and
        // the mark_as_read string when the filter marks mail read.
        holder.actionView.setText(new StringBuilder().append(context.getString(R.string.move_to)).append(" ").append(filters.get(position).getDestFolderName())
                .append(filters.get(position).isRead() ? ", " + context.getString(R.string.mark_as_read) : "").toString());
        Filter filter = filters.get(position);
        // Tags are refreshed on every bind so a recycled row points at its current filter.
        view.findViewById(R.id.filter_info).setTag(filter);
        holder.editView.setTag(filter);
        holder.deleteView.setTag(filter);
        return view;
    }

    /**
     * Only the first sender condition is used because of the break; an empty list gives "". With
     * three conditions the result is the first value, then ", +2 ", then the filters_mass_from
     * string.
     */
    private String getFromText(int position) {
        String fromText = "";
        for (FilterCondition fromCondition : filters.get(position).getFrom()) {
            fromText = filters.get(position).getFrom().size() == 1 ? fromCondition.getValue() : fromCondition.getValue() + ", +"
                    + (filters.get(position).getFrom().size() - 1) + " " + context.getString(R.string.filters_mass_from);
                break;
        }
        return fromText;
    }

    private ViewHolder createHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.fromView = (TextView) v.findViewById(R.id.filter);
        holder.actionView = (TextView) v.findViewById(R.id.action);
        holder.editView = v.findViewById(R.id.edit);
        holder.editView.setOnClickListener(editListener);
        holder.deleteView = v.findViewById(R.id.delete);
        holder.deleteView.setOnClickListener(deleteListener);
        return holder;
    }

    /**
     * Cached in the row's tag so the child views are looked up once per inflated row.
     */
    private static class ViewHolder {
        TextView fromView;
        TextView actionView;
        View editView;
        View deleteView;
    }
}
