/*
 * Shows mail search results, built on the base message-list adapter and its row factories. Results
 * arrive in batches: addMessages appends only messages whose ids aren't listed yet, and
 * replaceMessages swaps in a whole new list. The row factory, with or without sender avatars
 * depending on the user setting, is extended so each row also shows the author, the name of the
 * message's folder and a priority icon.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.IntPairListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@Log.LogConfig(level = Log.Level.D, tag = "SearchMailMessagesAdapter")
public class SearchMailMessagesAdapter extends BaseMailMessagesAdapter {

    private DataManager dataManager;
    private AccessCallBackHolder callBackHolder;

    private static final Log LOG = Log.forClass(SearchMailMessagesAdapter.class);

    private final LayoutInflater inflater2;

    public SearchMailMessagesAdapter(IntPairListener intPairListener, Context context, AccessCallBackHolder callBackHolder) {
        super(context, intPairListener);
        // Starts with an empty list so the first addMessages has something to append to.
        messages = new ArrayList<MailMessage>();
        inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        this.callBackHolder = callBackHolder;
    }

    public void addMessages(List<MailMessage> newMessages) {
        appendNewMessages(newMessages);
    }

    private void appendNewMessages(List<MailMessage> newItems) {
        // Duplicates by id are dropped; for example, with ids 1 and 2 listed, a batch holding 2
        // and 3 adds only 3.
        messages.addAll(excludeKnown(newItems));
        notifyDataSetChanged();
    }

    public void replaceMessages(List<MailMessage> newMessages) {
        // Keeps the caller's list itself, so later appends also change that list.
        messages = newMessages;
        notifyDataSetChanged();
    }

    @Override
    ViewFactory<?> createFactory() {
        // The avatar setting is read each time a factory is made.
        return BaseSettingsActivity.isAvatarsEnabled(context) ? createAvatarFactory() : createPlainFactory();
    }

    @Override
    protected ViewFactory<?> createAvatarFactory() {
        // Search rows with avatars also show the folder label and priority, and load the sender
        // avatar through the current account.
        return new PlainFactory() {

            @Override
            void bindExtra(AvatarHolder holder, MailMessage message) {
                bindFolderLabel((AvatarHolder) holder, message);
            }

            @Override
            void bindItem(View view, AvatarHolder holder, MailMessage message, int position) {
                super.bindItem(view, holder, message, position);
                // Replaces the sender text set by the base binding with the message author.
                holder.senderView.setText(message.getAuthor());
            }

            // Loads the avatar by sender address and name through the application's image loader,
            // at the base adapter's avatar size.
            @Override
            void bindAvatar(final AvatarHolder holder, MailMessage message) {
                ((MailApplication) context.getApplicationContext()).getImageLoader()
                        .displayAvatarForCurrentAccount(holder.avatarView, message.getFromAddress(), message.getFromName(), getAvatarSize(), context);
            }

            @Override
            void bindImportant(ViewHolder vh, MailMessage message) {
                bindPriority(vh, message);
            }

        };
    }

    @Override
    protected ViewFactory<?> createPlainFactory() {
        return new NoAvatarFactory() {

            @Override
            void bindItem(View view, ViewHolder holder, MailMessage message, int position) {
                super.bindItem(view, holder, message, position);
                holder.senderView.setText(message.getAuthor());
            }

            @Override
            void bindExtra(ViewHolder holder, MailMessage message) {
                bindFolderLabel(holder, message);
            }

            @Override
            void bindImportant(ViewHolder vh, MailMessage message) {
                bindPriority(vh, message);
            }
        };
    }

    /**
     * Priority above zero shows the important icon, below zero the not-important icon, and zero
     * hides the icon; for example, -1 gives the not-important icon.
     */
    static void bindPriority(ViewHolder vh, MailMessage message) {
        vh.importantIcon.setVisibility(View.VISIBLE);
        if (message.getPriority() > 0) {
            vh.importantIcon.setImageResource(R.drawable.ic_list_important);
        } else if (message.getPriority() < 0) {
            vh.importantIcon.setImageResource(R.drawable.ic_list_no_important);
        } else {
            vh.importantIcon.setVisibility(View.GONE);
        }
    }

    final void bindFolderLabel(ViewHolder vh, MailMessage message) {
        // The folder is looked up through the data manager with the holder's access callbacks; a
        // missing folder or one without a name hides the label.
        MailBoxFolder folder = dataManager.getFolder(callBackHolder, message.getFolder());
        if (folder == null || TextUtils.isEmpty(folder.getName())) {
            vh.folderView.setVisibility(View.GONE);
        } else {
            vh.folderView.setVisibility(View.VISIBLE);
            vh.folderView.setText(folder.getName());
        }
    }

    /**
     * Compares every candidate with every listed message by id, so cost grows with the product of
     * both sizes, and ids must be non-null. Duplicates are removed from the given list in place,
     * and that same list is returned.
     */
    private List<MailMessage> excludeKnown(List<MailMessage> messages) {
        final List<MailMessage> toRemove = new ArrayList<MailMessage>();

        for (MailMessage candidate : messages) {
            for (MailMessage known : this.messages) {
                if (candidate.getId().equals(known.getId())) {
                    toRemove.add(candidate);
                    break;
                }
            }
        }

        messages.removeAll(toRemove);
        return messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // Positions at or past the end of the list get a hidden blank row instead of an error; the
        // row is inflated when no view is recycled.
        if (position < messages.size()) {
            MailMessage message = messages.get(position);
            view = getItemView(position, view, message);
            view.setVisibility(View.VISIBLE);
        } else {
            if (view == null) {
                view = inflater2.inflate(R.layout.mail_list_item, null);
            }
            view.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Joins the message's addresses with a comma and a space; for example, two addresses give "a,
     * b".
     */
    private static String describeMessage(MailMessage message) {
        final StringBuilder emails = new StringBuilder();
        final List<String> addresses = message.getEmails();
        for (int i = 0; i < addresses.size(); i++) {
            emails.append(addresses.get(i));
            if (i != addresses.size() - 1) {
                emails.append(", ");
            }
        }
        return emails.toString();
    }
}
