/*
 * Builds a sectioned folder list on top of CompositeAdapter by registering each given section in
 * argument order, and supplies the view used for a section's caption. The nested FolderMenuItem is
 * the immutable row model that FolderMenuAdapter reads to draw its rows. Its action is the
 * Runnable a caller can run when the row is chosen.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

public class FolderSectionAdapter extends CompositeAdapter {

    public static final int TYPE_HEADER = 2;
    public static final int TYPE_ITEM = 3;
    public static final int TYPE_DIVIDER = 5;

    public FolderSectionAdapter(Context context, Section2... sections) {
        super(context);

        // Sections are added in the order passed, so that is their order in the list.
        for (Section2 section : sections) {
            addSection(section);
        }
    }

    @Override
    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent with attach set to false gives the header the parent's
            // layout params without adding it to the parent yet.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.folder_list_section_item, parent, false);
        }

        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setText(caption);

        return convertView;
    }

    public static class FolderMenuItem {

        /**
         * The title, icon and drawable fields are package-private, and FolderMenuAdapter reads
         * them directly.
         */
        final String title;
        final int iconRes;
        final int drawableRes;
        public final Runnable action;

        public FolderMenuItem(Runnable action, int iconRes, String title) {
            // Passes 0 as the drawable, which FolderMenuAdapter draws as no right-hand indicator.
            this(action, iconRes, title, 0);
        }

        public FolderMenuItem(Runnable action, int iconRes, String title, int drawableRes) {
            this.action = action;
            this.iconRes = iconRes;
            this.title = title;
            this.drawableRes = drawableRes;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Returns the title, so widgets that call toString show the title.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
