/*
 * Lists mailbox folders for a settings screen. Each row shows the folder's name, with an extra
 * left indent for subfolders. Rows also carry edit and delete buttons that appear only for folders
 * that isEditable allows. Row views are reused through a FolderHolder kept in the view's tag. Each
 * button's tag is set to its row's MailBoxFolder, so the single edit listener and the single
 * delete listener given to the constructor can read view.getTag() to find which folder was
 * clicked. setFolders only swaps the list, so the caller must notify the adapter afterwards.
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

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderSettingsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final View.OnClickListener deleteListener;
    private final View.OnClickListener editListener;
    private int subFolderPadding;
    private List<MailBoxFolder> folders;

    public FolderSettingsAdapter(Context context, View.OnClickListener editListener, View.OnClickListener deleteListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.folders = new ArrayList<MailBoxFolder>();
        this.editListener = editListener;
        this.deleteListener = deleteListener;
        // getDimension returns pixels as a float, and the cast drops the fractional part, so for
        // example 24.75 becomes 24.
        subFolderPadding = (int) context.getResources().getDimension(R.dimen.subfolder_padding);
    }

    public void setFolders(List<MailBoxFolder> folders) {
        // Does not call notifyDataSetChanged. The list is held by reference and is not copied.
        this.folders = folders;
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Uses the folder's own id, so ids stay stable when the list is reordered.
        return folders.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_settings_list_item, null);
            // The holder is built only once, when the view is inflated. Recycled views reuse the
            // cached lookups.
            convertView.setTag(buildHolder(convertView));
        }

        FolderHolder holder = (FolderHolder) convertView.getTag();

        MailBoxFolder item = folders.get(position);

        boolean isEditable = isEditable(item);
        holder.nameView.setEnabled(isEditable);
        // The left padding is reset to 0 for top-level folders as well, so a recycled subfolder
        // row does not keep its indent.
        holder.nameView.setPadding(item.isSubFolder() ? subFolderPadding : 0, 0, 0, 0);
        holder.nameView.setText(item.getName(context));

        holder.editView.setVisibility(isEditable(item) ? View.VISIBLE : View.GONE);
        holder.editView.setOnClickListener(editListener);
        // The folder goes in the button's tag. Because the listener is shared by every row, the
        // tag is how it tells which folder was clicked.
        holder.editView.setTag(item);

        holder.deleteView.setVisibility(isEditable(item) ? View.VISIBLE : View.GONE);
        holder.deleteView.setOnClickListener(deleteListener);
        holder.deleteView.setTag(item);

        return convertView;
    }

    private FolderHolder buildHolder(View convertView) {
        FolderHolder holder = new FolderHolder();

        holder.iconView = (ImageView) convertView.findViewById(R.id.left_icon);
        holder.nameView = (TextView) convertView.findViewById(R.id.name);
        holder.editView = convertView.findViewById(R.id.edit);
        holder.deleteView = convertView.findViewById(R.id.delete);

        return holder;
    }

    // Folders with these built-in ids cannot be edited or deleted.
    private static boolean isEditable(MailBoxFolder folder) {
        // An id of 0 is also treated as non-editable.
        return folder.getId() != 0 &&
                folder.getId() != 500000L &&
                folder.getId() != 500001L &&
                folder.getId() != 950L &&
                folder.getId() != 500002L;
    }

    /**
     * Caches the child views of one row, so findViewById runs only when a row is first inflated.
     */
    private static class FolderHolder {
        ImageView iconView;
        TextView nameView;
        View editView;
        View deleteView;
    }


}
