/*
 * Lists mailbox folders from CommonDataManager. Each row gets an icon, the folder name, subfolder
 * indentation, an unread counter or a clean button for trash and spam, and a highlight when the
 * folder is the current one. The constructor registers a ResourceObserver on the data manager,
 * then loads folders synchronously with a callback holder built from errorDelegate. Later changes
 * to the watched content reload the list with a null holder. release must be called to unregister
 * the observer. Subclasses change which folders are loaded through loadFolders and how rows look
 * through bindFolder.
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

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.HighlightedTextView;
import ru.pelraro.fragments.view.HightLightedLayout;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

@Log.LogConfig(level = Log.Level.V, tag = "MailFoldersAdapter")
public class MailFoldersAdapter extends BaseAdapter {

    private static final Log LOG = Log.forClass(MailFoldersAdapter.class);

    private final Context context;
    private final CommonDataManager dataManager;
    private final LayoutInflater inflater;

    /**
     * Replaced as a whole on reload; setFolders replaces it without notifying the list.
     */
    private List<MailBoxFolder> folders;
    private final OnFolderClickListener folderListener;
    /**
     * Watches the five content types listed and reloads the folders whenever any of them changes.
     */
    private final ResourceObserver resourceObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {

        @Override
        public void onChanged() {
            super.onChanged();
            // Failures are printed and swallowed, so the list keeps its previous folders.
            try {
                reloadFolders(null);
            } catch (AccessibilityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // An invalidation is handled as a change, which triggers a reload.
            onChanged();
        }
    };

    public MailFoldersAdapter(Context context, OnFolderClickListener folderListener, AccessibilityErrorDelegate errorDelegate)
            throws AccessibilityException {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        dataManager = ((MailApplication) this.context.getApplicationContext()).getDataManager();
        // Registered before the first load; it stays registered until release is called.
        dataManager.registerObserver(resourceObserver);
        this.folderListener = folderListener;
        folders = new ArrayList<MailBoxFolder>();
        // An AccessibilityException from the first load is thrown to the caller.
        reloadFolders(new AccessCallBackHolder(errorDelegate, null));
    }

    public CommonDataManager getDataManager() {
        return dataManager;
    }


    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final MailBoxFolder item = getFolder(position);
        // Binding is skipped for a null folder, but the view is still tagged with its position.
        if (item != null) {
            if (view == null) {
                view = inflater.inflate(R.layout.folder_list_item, null);
            }
            bindFolder(item, (HightLightedLayout) view, position);
        }
        // Stores the position under the folder_list key, separate from the plain tag that holds
        // the folder.
        view.setTag(R.id.folder_list, position);
        return view;
    }

    protected void bindFolder(MailBoxFolder item, HightLightedLayout layout, int position) {
        // The plain tag holds the folder; applyFolderTag then sets the view id and a keyed tag for
        // the special folders.
        layout.setTag(item);
        applyFolderTag(item, layout);
        final ImageView iconView = (ImageView) layout.findViewById(R.id.left_icon);
        if (item.isSubFolder()) {
            // Subfolders are indented by the subfolder_padding dimension, and the padding is reset
            // to 0 otherwise because rows are recycled.
            final int leftPadding = (int) context.getResources().getDimension(R.dimen.subfolder_padding);
            iconView.setPadding(leftPadding, 0, 0, 0);
        } else {
            iconView.setPadding(0, 0, 0, 0);
        }
        final HighlightedTextView titleView = (HighlightedTextView) layout.findViewById(R.id.text);
        titleView.setText(item.getName(context));
        bindCounter(item, layout, position);
        // The row and its title are highlighted when the folder id matches the current folder id.
        layout.setHighlighted(item.getId().longValue() == dataManager.getCurrentFolderId());
        titleView.setHighlighted(item.getId().longValue() == dataManager.getCurrentFolderId());
        iconView.setImageResource(getFolderIcon(item));
    }

    private void bindCounter(final MailBoxFolder item, final View view, final int position) {
        final TextView clean = (TextView) view.findViewById(R.id.button_clean);
        final TextView counter = (TextView) view.findViewById(R.id.counter);
        // Non-virtual folders with messages get either a clean button or a counter. Trash with 5
        // messages shows the clean button. An ordinary folder with 40 messages, 3 of them unread,
        // shows "3", and it hides the counter when none are unread.
        if (item.getMessagesCount() > 0 && !MailBoxFolder.isVirtual(item.getId())) {
            if (MailBoxFolder.isTrash(item) || MailBoxFolder.isSpam(item)) {
                counter.setVisibility(View.GONE);
                clean.setVisibility(View.VISIBLE);
                // A new listener per bind captures this item, so a recycled row acts on the folder
                // it currently shows.
                clean.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (folderListener != null) {
                            folderListener.onFolderClick(item);
                        }
                    }
                });
            } else {
                int count = item.getUnreadMessagesCount();
                counter.setText(String.valueOf(count));
                counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                clean.setVisibility(View.GONE);
            }
        } else {
            counter.setVisibility(View.GONE);
            clean.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    public void release() {
        dataManager.unregisterObserver(resourceObserver);
    }

    /**
     * Replaces the list, then notifies; if loadFolders throws, the old list and views stay
     * unchanged.
     */
    public void reloadFolders(AccessCallBackHolder callBackHolder) throws AccessibilityException {
        folders = loadFolders(callBackHolder);
        notifyDataSetChanged();
    }

    public void setFolders(List<MailBoxFolder> folders) {
        this.folders = folders;
    }

    /**
     * Overridable hook that decides which folders the adapter shows.
     */
    protected List<MailBoxFolder> loadFolders(AccessCallBackHolder callBackHolder) throws AccessibilityException {
        return dataManager.getAllFolders(callBackHolder);
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end get -1 instead of throwing.
        return position < folders.size() ? getFolder(position).getId().longValue() : -1;
    }

    /**
     * Only the five special folder kinds get an id and keyed tag; other folders leave both
     * untouched.
     */
    private void applyFolderTag(final MailBoxFolder item, final View view) {
        if (MailBoxFolder.isIncoming(item)) {
            view.setId(R.string.inbox_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
        } else if (MailBoxFolder.isDraft(item)) {
            view.setId(R.string.drafts_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
        } else if (MailBoxFolder.isSent(item)) {
            view.setId(R.string.sent_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
        } else if (MailBoxFolder.isSpam(item)) {
            view.setId(R.string.spam_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
        } else if (MailBoxFolder.isTrash(item)) {
            view.setId(R.string.trash_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
        }
    }

    public static int getFolderIcon(MailBoxFolder folder) {
        // Checks run in order, so a password-protected folder gets the lock icon even if it is
        // also the inbox; anything unmatched gets the plain folder icon.
        return folder.isPasswordFolder() ? R.drawable.ic_folder_lock_folder :
                MailBoxFolder.isIncoming(folder) ? R.drawable.ic_folder_inbox :
                        MailBoxFolder.isSpam(folder) ? R.drawable.ic_folder_spam :
                                MailBoxFolder.isSent(folder) ? R.drawable.ic_folder_sent :
                                        MailBoxFolder.isDraft(folder) ? R.drawable.ic_folder_drafts :
                                                MailBoxFolder.isTrash(folder) ? R.drawable.ic_folder_trash :
                                                        MailBoxFolder.isVirtualFlagged(folder) ? R.drawable.ic_folder_flagged :
                                                                MailBoxFolder.isVirtualUnread(folder) ? R.drawable.ic_folder_unreaded : R.drawable.ic_folder;
    }

    /**
     * Called when a trash or spam row's clean button is tapped.
     */
    public interface OnFolderClickListener {
        void onFolderClick(MailBoxFolder folder);
    }
}
