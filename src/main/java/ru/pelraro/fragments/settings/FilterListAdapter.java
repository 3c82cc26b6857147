/*
 * Shows the keys of a map as a checkable list and keeps a shared list of the map values the user
 * has picked. getView binds each row's title to its key and checks its box when the matching value
 * is in selectedItems. Tapping a row toggles that value, sets dataChanged, redraws the list and
 * clears the "already_send" preference flag. The caller reads the picks through getSelectedItems
 * and uses isDataChanged and setDataChanged to learn whether they were edited. Row order comes
 * from the map's key set and is rebuilt on each notifyDataSetChanged.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.CheckBox;

import ru.pelraro.util.MiscUtils;

public class FilterListAdapter<T> extends BaseAdapter {
    private final Context context;
    /**
     * Backing map, kept by reference; its key set fixes the row order and its values are what
     * selectedItems holds.
     */
    private final Map<String, T> itemsByKey;
    private List<String> keys;
    /**
     * Held by reference, so the caller's list sees every toggle; the two-argument constructor
     * supplies a fresh empty list instead.
     */
    private final List<T> selectedItems;
    private final View.OnClickListener clickListener;
    /**
     * enabled gates both the row look and the click handler; dataChanged is set by a toggle and
     * cleared only by the caller through setDataChanged.
     */
    private boolean enabled = true, dataChanged;

    public FilterListAdapter(Context context, Map<String, T> items, List<T> selectedItems) {
        this.context = context;
        itemsByKey = items;
        keys = new ArrayList<>(itemsByKey.keySet());
        this.selectedItems = selectedItems;
        clickListener = new ItemClickListener();
    }

    public FilterListAdapter(Context context, Map<String, T> items) {
        this(context, items, new ArrayList<T>());
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift whenever the key list is rebuilt.
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns the key string, not the mapped value; the value has to be looked up in the map.
        return getKey(position);
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.size();
    }

    public String getKey(int position) {
        return keys == null ? null : keys.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        ViewHolder holder;
        String key = keys.get(position);

        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.push_filter_item, null);
            holder = new ViewHolder();

            holder.titleView = (TextView) itemView.findViewById(R.id.title);
            holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // The box is not clickable so taps reach the row listener, which updates
            // selectedItems; a clickable box would flip without touching the selection.
            holder.checkBox.setClickable(false);

            itemView.setOnClickListener(clickListener);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ViewHolder) itemView.getTag();
        }

        if (key != null) {
            holder.titleView.setText(key);
            // ItemClickListener reads the key from the holder, so a recycled row must receive the
            // new key here.
            holder.key = key;
        }

        // Checked state is tested by the mapped value's equals, so keys whose values are equal
        // show as checked together.
        if (selectedItems.contains(itemsByKey.get(key))) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // Reapplied on every bind so a recycled row takes the current enabled state.
        updateItemState(itemView);

        return itemView;
    }

    private void updateItemState(View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.titleView.setEnabled(enabled);
        holder.checkBox.setEnabled(enabled);
    }

    @Override
    public void notifyDataSetChanged() {
        // Copies the key set again so entries added to or removed from the map after construction
        // show up.
        if (keys != null) {
            keys = new ArrayList<>(itemsByKey.keySet());
        }
        super.notifyDataSetChanged();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Redraws so getView reapplies the new enabled state to visible rows.
        notifyDataSetChanged();
    }

    public final List<T> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Resetting selects every value in the map rather than clearing; it neither redraws nor sets
     * dataChanged, so the caller must notify.
     */
    public final void resetSelection() {
        getSelectedItems().clear();
        getSelectedItems().addAll(itemsByKey.values());
    }

    /**
     * Leaves exactly one selected value; like resetSelection it neither redraws nor sets
     * dataChanged.
     */
    public final void selectItem(T item) {
        getSelectedItems().clear();
        getSelectedItems().add(item);
    }

    public final boolean isDataChanged() {
        return dataChanged;
    }

    public final void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    private static class ViewHolder {
        TextView titleView;
        CheckBox checkBox;
        String key;
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored while offline or disabled, so the selection only changes when the
            // network is available.
            if (!MiscUtils.isNetworkAvailable(context) || !enabled) {
                return;
            }

            String key = ((ViewHolder) v.getTag()).key;

            // Toggle: a value not yet in the list is added, otherwise one occurrence of it is
            // removed.
            if (!selectedItems.contains(itemsByKey.get(key))) {
                selectedItems.add(itemsByKey.get(key));
            } else {
                selectedItems.remove(itemsByKey.get(key));
            }

            dataChanged = true;

            notifyDataSetChanged();

            // commit writes the "already_send" flag synchronously, so readers right after the tap
            // see it as false.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("already_send", false).commit();
        }
    }
}
