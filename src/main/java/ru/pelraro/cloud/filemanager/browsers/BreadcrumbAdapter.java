/*
 * Supplies the views for a breadcrumb drop-down built over a list of path labels. The collapsed
 * view shows one label with a fixed icon. In the drop-down, each row is indented by its position,
 * and the last entry is styled as the current level while earlier entries get the plain icon and
 * colour. Both view methods reuse rows through a holder kept in the view's tag.
 */
package ru.pelraro.cloud.filemanager.browsers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.my.mail.R;

public class BreadcrumbAdapter extends ArrayAdapter<String> {

    /**
     * The same list handed to the superclass; positions index straight into it, so the two stay in
     * step.
     */
    private final List<String> items;
    private final int itemLayoutRes;
    private final int dropDownLayoutRes;

    public BreadcrumbAdapter(final Context context, final int layoutRes, List<String> objects, final int dropDownResId) {
        super(context, layoutRes, objects);
        items = objects;
        itemLayoutRes = layoutRes;
        dropDownLayoutRes = dropDownResId;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        ItemViewHolder holder;
        // Inflates only when no recycled view is given; the holder stored as the tag spares
        // repeated findViewById lookups on later binds.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(itemLayoutRes, null);
            holder = new ItemViewHolder();
            holder.iconView = (ImageView) v.findViewById(R.id.breadcrumbIcon);
            holder.labelView = (TextView) v.findViewById(R.id.breadcrumbItem);
            v.setTag(holder);
        } else {
            holder = (ItemViewHolder) v.getTag();
        }

        final String item = items.get(position);
        if (item != null) {
            Drawable icon = getContext().getResources().getDrawable(R.drawable.breadcrumb_icon);
            holder.iconView.setImageDrawable(icon);
            holder.labelView.setText(item);
        }
        return v;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        DropDownViewHolder holder;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(dropDownLayoutRes, null);
            holder = new DropDownViewHolder();
            holder.iconView = (ImageView) v.findViewById(R.id.breadcrumbDropDownIcon);
            holder.labelView = (TextView) v.findViewById(R.id.breadcrumbDropDownItem);
            v.setTag(holder);
        } else {
            holder = (DropDownViewHolder) v.getTag();
        }
        final String item = items.get(position);
        // Every entry except the one at size() - 1 is an ancestor and gets the plain icon and
        // breadcrumb_text colour; the last entry is drawn as the current folder with its own icon
        // and colour.
        if (item != null && (position != (items.size() - 1))) {
                holder.iconView.setImageResource(R.drawable.breadcrumb_dropdown_icon);
                holder.labelView.setText(item);
                holder.labelView.setTextColor(getContext().getResources().getColor(R.color.breadcrumb_text));
        } else if (item != null) {
            int color = getContext().getResources().getColor(R.color.breadcrumb_current_text);
            Drawable icon;
            icon = getContext().getResources().getDrawable(R.drawable.breadcrumb_dropdown_current_icon);

            holder.iconView.setImageDrawable(icon);
            holder.labelView.setTextColor(color);
            holder.labelView.setText(item);
        }
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.breadcrumb_padding);
            // Left padding grows with depth: with padding p, position 0 gets p and position 2 gets
            // 3p, giving a staircase; the other sides stay p. It is set on every call, so a
            // recycled row does not keep another position's indent.
            v.setPadding((position + 1) * padding, padding, padding, padding);


        return v;
    }

    /**
     * Child views of a collapsed breadcrumb row, kept as the row's tag.
     */
    private static class ItemViewHolder {
        ImageView iconView;
        TextView labelView;
    }

    /**
     * Child views of a drop-down row, a separate type because it binds different view ids.
     */
    private static class DropDownViewHolder {
        TextView labelView;
        ImageView iconView;
    }
}
