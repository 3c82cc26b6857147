/*
 * Feeds a mail list view with one row per MailMessage. It picks one of four row layouts from the
 * avatar and snippet preferences. It keeps a set of checked messages in step with each message's
 * own checked flag. A ViewFactory subclass owns each layout: it creates the holder, finds the
 * views once and binds a message on every getView or refresh, while the adapter handles inflation
 * and recycling around it. Every change to the checked count goes to selectionListener as an (old,
 * new) pair, and viewFactory is first built in registerDataSetObserver.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CheckedViewWrapper;
import ru.pelraro.fragments.view.MailItemTextView;
import ru.pelraro.mailbox.IntPairListener;
import ru.pelraro.mailbox.SelectedMailMessages;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.MiscUtils;

@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("FieldGetter")
@Log.LogConfig(level = Log.Level.V, tag = "BaseMailMessagesAdapter")
public abstract class BaseMailMessagesAdapter extends BaseAdapter {

    /**selectionState*/
    private static final int STATE_NONE = 0;
    private static final int STATE_SELECTED = 1;
    private static final int STATE_SELECT_ALL = 2;
    private static final int STATE_MIXED = 3;

    /**
     * Matched against MailMessage.getPriority in bindImportant: 1 shows the important icon, 5 the
     * not-important icon and 3 hides it, while any other value leaves the icon visible with its
     * previous image.
     */
    private static final int PRIORITY_HIGH = 1;
    private static final int PRIORITY_LOW = 5;
    private static final int PRIORITY_NORMAL = 3;

    private static final Log LOG = Log.forClass(BaseMailMessagesAdapter.class);

    /**
     * Ids returned by getItemViewType; SnippetsNoAvatarFactory uses 3, so getViewTypeCount reports
     * 4 to cover ids 0 to 3.
     */
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_NO_AVATAR = 1;
    public static final int TYPE_SNIPPETS_AVATAR = 2;

    protected final Context context;
    private final LayoutInflater inflater;
    private final int avatarSize;
    /**
     * Rows in list order; getItem and getCount read it directly, so positions are indexes into
     * this list.
     */
    protected List<MailMessage> messages = new ArrayList<MailMessage>();
    protected final IntPairListener selectionListener;
    /**
     * Checked messages keyed by id; its size is the count reported to selectionListener, and
     * setMessageChecked keeps it in step with each message's checked flag.
     */
    private final SelectedMailMessages checkedMessages = new SelectedMailMessages();
    /**
     * While true, bindSelection checks each message it binds that is not already checked, so rows
     * scrolled into view join the selection.
     */
    private boolean selectionMode;
    /**
     * Set by applyCheckedIds: STATE_SELECT_ALL or STATE_SELECTED when the ids had to be deferred,
     * depending on selection mode, and STATE_NONE once they are applied.
     */
    protected int selectionState;
    /**
     * Ids kept by applyCheckedIds while there are no messages to mark; this class only stores
     * them.
     */
    protected ArrayList<String> pendingCheckedIds;

    /**
     * Current row variant; it is null until registerDataSetObserver first runs and is replaced
     * whenever an appearance preference changes.
     */
    private ViewFactory<? extends ViewHolder> viewFactory;

    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly, so an
     * anonymous listener passed inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the avatar and snippet keys change the row layout; after the factory is rebuilt
            // the data set is invalidated, so the list rebinds rows with the new layout and view
            // type.
            if ("prefs_key_appearance_avatar".equals(key) || "prefs_key_appearance_snippets".equals(key)) {
                viewFactory = (ViewFactory<? extends ViewHolder>) createFactory();
                notifyDataSetInvalidated();
            }
        }
    };

    public BaseMailMessagesAdapter(Context context, IntPairListener selectionListener) {
        this.context = context;
        this.selectionListener = selectionListener;
        inflater = LayoutInflater.from(this.context);
        // The dimension comes back as float pixels and the cast truncates it; the same size goes
        // to the image loader and to the avatar URL lookup.
        avatarSize = (int)context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Runs on every observer registration; registering the same listener again has no extra
        // effect, and rebuilding the factory makes it match the current preferences.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefsListener);
        viewFactory = (ViewFactory<? extends ViewHolder>) createFactory();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Drops the preference listener on any unregistration, even if other observers are still
        // registered.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @SuppressWarnings("deprecation")
    ViewFactory<?> createFactory() {
        ViewFactory<?> factory = null;
        final boolean isAvatar = BaseSettingsActivity.isAvatarsEnabled(context);
        final boolean isSnippets = BaseSettingsActivity.isSnippetsEnabled(context);
        if(isAvatar && isSnippets){
            factory = createSnippetsAvatarFactory();
        } else if (isAvatar && !isSnippets){
            factory = createAvatarFactory();
        } else if (!isAvatar && isSnippets) {
            factory = createSnippetsNoAvatarFactory();
        } else if (!isAvatar && !isSnippets) {
            factory = createPlainFactory();
        }
        return factory;
    }

    /**
     * Avatars without snippets map to PlainFactory here, and createPlainFactory maps the
     * no-avatar, no-snippet case to NoAvatarFactory; subclasses may override any of the four.
     */
    protected ViewFactory<?> createAvatarFactory() {
        return new PlainFactory();
    }

    protected ViewFactory<?> createPlainFactory() {
        return new NoAvatarFactory();
    }

    protected ViewFactory<?> createSnippetsAvatarFactory() {
        return new SnippetsAvatarFactory();
    }

    protected ViewFactory<?> createSnippetsNoAvatarFactory() {
        return new SnippetsNoAvatarFactory();
    }

    /**
     * One row variant: getLayoutId and getViewType describe it, createHolder and bindViews run
     * once per inflated row, and bindItem runs on every bind; as an inner class it reads the
     * adapter's context and checked set directly.
     */
    abstract class ViewFactory<T extends ViewHolder> {
        abstract int getViewType();

        abstract int getLayoutId();

        abstract T createHolder(View convertView);

        /**
         * Finds each child once so later binds skip findViewById; the checkbox id is stored both
         * as Checkable and as a plain View, so that view must implement Checkable.
         */
        void bindViews(T holder, View view) {
            holder.folderView = (TextView) view.findViewById(R.id.folder);
            holder.dateView = (TextView) view.findViewById(R.id.date);
            holder.senderView = (MailItemTextView) view.findViewById(R.id.sender);
            holder.subjectView = (MailItemTextView) view.findViewById(R.id.subject);
            holder.importantIcon = (ImageView) view.findViewById(R.id.important);
            holder.flagIcon = (ImageView) view.findViewById(R.id.flag);
            holder.attachIcon = (ImageView) view.findViewById(R.id.attach);
            holder.unreadIcon = (ImageView) view.findViewById(R.id.unread);
            holder.forwardIcon = (ImageView) view.findViewById(R.id.forward);
            holder.replyIcon = (ImageView) view.findViewById(R.id.reply);
            holder.checkbox = (Checkable) view.findViewById(R.id.checkbox);
            holder.checkboxView = view.findViewById(R.id.checkbox);
        }

        void bindItem(View view, T holder, MailMessage message, int position) {
            // Records the row's position under R.id.mail_list so itemClickListener can rebind this
            // row after a checkbox tap.
            view.setTag(R.id.mail_list, Integer.valueOf(position));

            bindSender(holder, message);
            holder.dateView.setText(message.getFormattedStr(context));
            bindSelection(view, holder, message, position);
            bindSubject(holder, message);
            setVisibleIf(holder.attachIcon, message.hasAttaches());
            setVisibleIf(holder.flagIcon, message.isFlagged());
            setVisibleIf(holder.forwardIcon, message.isForwarded());
            setVisibleIf(holder.replyIcon, message.isReplied());
            bindImportant(holder, message);
            bindUnread(holder, message);
            bindExtra(holder, message);
        }

        private void bindSender(ViewHolder holder, MailMessage message) {
            holder.senderView.setHorizontallyScrolling(true);
            // these two folders show the recipients instead of the sender
            if (message.getFolder() == 500000L || message.getFolder() == 500001L) {
                holder.senderView.setText(message.getToConcise(context));
            } else {
                holder.senderView.setText(message.getFromConcise(context));
            }

        }

        /**
         * Base rows use INVISIBLE for the unread icon so its space stays reserved; AvatarFactory
         * overrides this with GONE.
         */
        void bindUnread(ViewHolder holder, MailMessage message) {
            holder.subjectView.setHighlightedState(message.isNew());
            holder.senderView.setHighlightedState(message.isNew());
            holder.unreadIcon.setVisibility(message.isNew() ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * GONE also removes the view's space from the layout, unlike INVISIBLE.
         */
        void setVisibleIf(View view, boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        void bindImportant(ViewHolder holder, MailMessage message) {
            // Made visible first because a recycled row may have been hidden for a normal-priority
            // message earlier.
            holder.importantIcon.setVisibility(View.VISIBLE);
            if (message.getPriority() == PRIORITY_HIGH) {
                holder.importantIcon.setImageResource(R.drawable.ic_list_important);
            } else if (message.getPriority() == PRIORITY_LOW) {
                holder.importantIcon.setImageResource(R.drawable.ic_list_no_important);
            } else if (message.getPriority() == PRIORITY_NORMAL) {
                holder.importantIcon.setVisibility(View.GONE);
            }
        }

        void bindSelection(View view, T holder, MailMessage message, int position) {
            boolean updating = holder.updating;
            // In selection mode, a newly bound message outside the set is checked without
            // notifying, and the listener hears a one-step increase, for example accept(3, 4) when
            // 3 were checked; updating is forced true for bindCheckbox.
            if (isSelectionMode() && !message.isChecked() && !isIdChecked(message.getId())) {
                int checked = checkedMessages.size();
                setMessageChecked(message, true, false);
                selectionListener.accept(checked, checked + 1);
                updating = true;
            }

            // The message and the row view are stored on the checkbox for itemClickListener, which
            // toggles the message and rebinds that row.
            holder.checkboxView.setTag(message);
            holder.checkboxView.setOnClickListener(itemClickListener);
            holder.checkboxView.setTag(R.id.mail_list, view);
            
            MiscUtils.expandTouchAreaByFactor(holder.checkboxView, context.getResources().getDimensionPixelSize(R.dimen.avatar_click_extention));
            bindCheckbox(view, holder, message, updating);
            // Both branches set the background because a recycled row may carry the color of a
            // previously bound message.
            if(message.isChecked()) {
                view.setBackgroundColor(context.getResources().getColor(R.color.mail_list_item_background_checked));
            }else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        void bindCheckbox(View view, T holder, MailMessage message, boolean updating) {
            // Base rows set the checkbox state directly and ignore updating; avatar rows override
            // this.
            holder.checkbox.setChecked(message.isChecked());
        }

        void bindSubject(ViewHolder holder, MailMessage message) {
            holder.subjectView.setHorizontallyScrolling(true);
            // TextUtils.isEmpty is true for null as well as "", so both show the empty-subject
            // placeholder string.
            if (TextUtils.isEmpty(message.getSubject())) {
                holder.subjectView.setText(context.getString(R.string.mailbox_mailmessage_empty_subject));
            } else {
                String subject = message.getSubject();
                holder.subjectView.setText(subject);
            }
        }

        /**
         * Hook for subclasses, run as the last step of bindItem after all standard fields are set.
         */
        void bindExtra(T holder, MailMessage message) {
            //no op
        }
    }

    /**
     * Handles taps on a row's checkbox. The new count is computed from the state before toggling,
     * so 2 checked plus a tapped unchecked message gives accept(2, 3). The row is then rebound in
     * place with updating false, without a full data set change and without entering selection
     * mode.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final MailMessage message = (MailMessage) v.getTag();
            int oldSize = checkedMessages.size();
            int newSize = oldSize + (message.isChecked() ? -1 : 1);
            setMessageChecked(message, !message.isChecked(), false);
            selectionListener.accept(oldSize, newSize);
            final View view = (View) v.getTag(R.id.mail_list);
            final int position = (Integer) view.getTag(R.id.mail_list);
            updateItemViewChecked(view, position, message, false);
        }
    };

    /**
     * Adds the avatar image; a message with more than one address in getEmails shows the fixed
     * conversation drawable instead of a loaded avatar.
     */
    abstract class AvatarFactory<T extends AvatarHolder> extends ViewFactory<T> {

        @Override
        void bindViews(T holder, View view) {
            super.bindViews(holder, view);
            holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
        }

        @Override
        void bindItem(View view, T holder, MailMessage message, int position) {
            super.bindItem(view, holder, message, position);
            if(message.getEmails().size() > 1) {
                holder.avatarView.setImageResource(R.drawable.avatar_conversation);
            } else {
                bindAvatar(holder, message);
            }
        }

        /**
         * Requires the application context to be a MailApplication, otherwise the cast throws; the
         * image loader receives avatarSize for both the image size and the URL lookup.
         */
        void bindAvatar(AvatarHolder holder, MailMessage message) {
            ((MailApplication)context.getApplicationContext()).getImageLoader()
                    .displayAvatarForAccount(holder.avatarView,
                    message.getEmail(),
                    message.getName(),
                    avatarSize, context,
                            message.getAvatarUrl(context, avatarSize));
        }

        @Override
        void bindUnread(ViewHolder holder, MailMessage message) {
            super.bindUnread(holder, message);
            // Runs after the base binding, so GONE replaces its INVISIBLE and the icon's space
            // collapses in avatar layouts.
            holder.unreadIcon.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
        }

        /**
         * Casts the checkbox view to CheckedViewWrapper, so every avatar layout needs that type at
         * R.id.checkbox; updating is passed on to setCheckedWithAnimation.
         */
        @Override
        void bindCheckbox(View view, T holder, MailMessage message, boolean updating) {
            ((CheckedViewWrapper)holder.checkboxView).setCheckedWithAnimation(message.isChecked(), updating);
        }
        
        
    }

    /**
     * Avatar row without snippet, type 0, chosen by createAvatarFactory.
     */
    class PlainFactory extends AvatarFactory<AvatarHolder> {
        @Override
        int getViewType() {
            return TYPE_PLAIN;
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item;
        }

        @Override
        AvatarHolder createHolder(View convertView) {
            return createPlainHolder(convertView);
        }

        AvatarHolder createPlainHolder(View view) {
            return new AvatarHolder();
        }
    }

    /**
     * Row without avatar or snippet, type 1, chosen by createPlainFactory.
     */
    class NoAvatarFactory extends ViewFactory<ViewHolder> {
        @Override
        int getViewType() {
            return TYPE_NO_AVATAR;
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item_no_avatar;
        }

        @Override
        ViewHolder createHolder(View convertView) {
            return new ViewHolder();
        }
    }

    /**
     * Snippet row without avatar; its type 3 is the fourth id counted by getViewTypeCount.
     */
    class SnippetsNoAvatarFactory extends ViewFactory<SnippetHolder> {
        @Override
        int getViewType() {
            return 3;
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item_snippets_no_avatars;
        }

        @Override
        void bindViews(SnippetHolder holder, View view) {
            super.bindViews(holder, view);
            holder.snippetView = (TextView) view.findViewById(R.id.snippet);
        }

        @Override
        void bindItem(View view, SnippetHolder holder, MailMessage message, int position) {
            super.bindItem(view, holder, message, position);
            holder.snippetView.setText(message.getSnippet());
        }

        @Override
        SnippetHolder createHolder(View convertView) {
            return createSnippetHolder(convertView);
        }

        SnippetHolder createSnippetHolder(View view) {
            return new SnippetHolder();
        }
    }

    /**
     * Snippet row with avatar, type 2; the snippet text is set after all base and avatar binding.
     */
    class SnippetsAvatarFactory extends AvatarFactory<AvatarSnippetHolder> {
        @Override
        int getViewType() {
            return TYPE_SNIPPETS_AVATAR;
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item_snippets_avatars;
        }

        @Override
        void bindViews(AvatarSnippetHolder holder, View view) {
            super.bindViews(holder, view);
            holder.snippetView = (TextView) view.findViewById(R.id.snippet);
        }

        @Override
        void bindItem(View view, AvatarSnippetHolder holder, MailMessage message, int position) {
            super.bindItem(view, holder, message, position);
            holder.snippetView.setText(message.getSnippet());
        }

        @Override
        AvatarSnippetHolder createHolder(View convertView) {
            return createSnippetHolder(convertView);
        }

        AvatarSnippetHolder createSnippetHolder(View convertView) {
            return new AvatarSnippetHolder();
        }
    }

    protected View getItemView(int position, View convertView, MailMessage message) {
        return buildItemView(viewFactory, convertView, position, message);
    }

    /**
     * A new row is inflated with the current viewFactory's layout and its holder is stored as the
     * view tag, while a recycled row reuses that tag. This is why getItemViewType must keep the
     * layouts of different factories apart. The description is rebuilt after binding so
     * holder.toString matches the message.
     */
    protected <T extends ViewHolder> View buildItemView(ViewFactory<T> factory, View convertView, int position, MailMessage message) {
        View view;
        T holder;
        if (convertView == null) {
            view = inflateItemLayout();
            holder = createViewHolder(view, factory);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (T) view.getTag();
        }
        bindItem(view, holder, message, position, factory);
        holder.description = describeMessage(message);
        return view;
    }

    public void updateItemView(View view, int position, MailMessage message) {
        // Passes updating true; the checkbox tap path passes false instead.
        updateItemViewChecked(view, position, message, true);
    }

    public void updateItemViewChecked(View view, int position, MailMessage message, boolean updating) {
        updateWithFactory(viewFactory, view, position, message, updating);
    }

    private <T extends ViewHolder> void updateWithFactory(ViewFactory<T> factory, View view, int position, MailMessage message, boolean updating) {
        final T holder = (T) view.getTag();
        // updating is true only for this one bind and is reset afterwards, so later getView binds
        // see false unless bindSelection forces it.
        holder.updating = updating;
        factory.bindItem(view, holder, message, position);
        holder.updating = false;
    }

    /**
     * Protected hook so subclasses can wrap or replace per-row binding in buildItemView.
     */
    protected <T extends ViewHolder> void bindItem(View view, T holder, MailMessage message, int position, ViewFactory<T> factory) {
        factory.bindItem(view, holder, message, position);
    }

    private <T extends ViewHolder> T createViewHolder(View view, ViewFactory<T> factory) {
        T holder = factory.createHolder(view);
        factory.bindViews(holder, view);
        return holder;
    }

    /**
     * Builds a flat text summary, for example
     * important=3,flag=0,attach=1,unread=1,forward=0,reply=0,checkBox=0,date=1000,id=42email=a;b;
     * where date is getTime in milliseconds, so getmDate must be non-null.
     */
    private static String describeMessage(MailMessage message) {
        final StringBuilder builder = new StringBuilder();
        builder.append("important=").append(message.getPriority()).append(",");
        builder.append("flag=").append(message.isFlagged() ? 1 : 0).append(",");
        builder.append("attach=").append(message.hasAttaches() ? 1 : 0).append(",");
        builder.append("unread=").append(message.isNew() ? 1 : 0).append(",");
        builder.append("forward=").append(message.isForwarded() ? 1 : 0).append(",");
        builder.append("reply=").append(message.isReplied() ? 1 : 0).append(",");
        builder.append("checkBox=").append(message.isChecked() ? 1 : 0).append(",");
        builder.append("date=").append(message.getmDate().getTime()).append(",");
        builder.append("id=").append(message.getId()).append("email=");
        builder.append(joinEmails(message));
        return builder.toString();
    }

    private static String joinEmails(MailMessage message) {
        final StringBuilder builder = new StringBuilder();
        for(String email:  message.getEmails()) {
            // Each address is followed by ';', so an empty list gives an empty string.
            builder.append(email).append(";");
        }
        return builder.toString();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type from the current factory; the call throws
        // NullPointerException if no observer has been registered yet.
        return viewFactory.getViewType();

    }

    @Override
    public int getViewTypeCount() {
        // Fixed at four so types 0 to 3 of all factories are valid, which lets the list keep rows
        // of an old layout apart after a preference switch.
        return 4;
    }

    private View inflateItemLayout() {
        // No parent is passed, so the layout root's layout_ attributes are not turned into layout
        // params.
        return inflater.inflate(viewFactory.getLayoutId(), null);
    }

    /**
     * Per-row cache filled by bindViews; description feeds toString and updating is read by
     * bindSelection.
     */
    static class ViewHolder {
        View checkboxView;
        TextView folderView;
        TextView dateView;
        MailItemTextView subjectView;
        MailItemTextView senderView;
        ImageView importantIcon;
        ImageView flagIcon;
        ImageView attachIcon;
        ImageView unreadIcon;
        ImageView forwardIcon;
        ImageView replyIcon;
        Checkable checkbox;
        String description;
        boolean updating;

        @Override
        public String toString() {
            return description;
        }
    }

    static class AvatarHolder extends ViewHolder {
        ImageView avatarView;
    }

    static class AvatarSnippetHolder extends AvatarHolder {
        TextView snippetView;
    }

    static class SnippetHolder extends ViewHolder {
        TextView snippetView;
    }

    private boolean isIdChecked(String id) {
        return checkedMessages.getSelectedIds().contains(id);
    }

    @Override
    public Object getItem(int id) {
        // The argument is a position; an index outside messages throws IndexOutOfBoundsException.
        return messages.get(id);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }
    public MailMessage findMessageById(String messageId) {
        // A linear scan returns the first message with an equal id, or null; each message id must
        // be non-null.
        for(int i = 0; i < messages.size(); i++) {
            if(messages.get(i).getId().equals(messageId)) {
                return messages.get(i);
            }
        }
        return null;
    }

    public void clearMessages() {
        // Only the message list is cleared; the checked set and selection mode remain.
        messages.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }
    
    private void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }
    
    public void restoreSelection(ArrayList<String> checkedIds) {
        // Selection mode is turned on first, so applyCheckedIds records STATE_SELECT_ALL if it
        // must defer.
        setSelectionMode(true);
        applyCheckedIds(checkedIds);
    }

    public ArrayList<String> getCheckedIds() {
        return checkedMessages.getIds();
    }
    
    public void applyCheckedIds(ArrayList<String> checkedIds) {
        // With no messages, the ids are stored for later and nothing is reported. Otherwise the
        // outer loop runs over the ids, so the set fills in the given id order: ids [b, a] over
        // messages a, b, c checks b then a and reports accept(0, 2). Ids with no matching message
        // are skipped.
        if (messages == null || messages.isEmpty()) {
            selectionState = isSelectionMode() ? STATE_SELECT_ALL : STATE_SELECTED;
            pendingCheckedIds = checkedIds;
        } else {
            checkedMessages.clear();
            // insert selections in their order to list;
            for (String id : checkedIds) {
                for(MailMessage msg : messages) {
                    if(msg.getId().equals(id)) {
                        msg.setChecked(true);
                        checkedMessages.addMessage(msg);
                    }
                }
            }
            selectionState = STATE_NONE;
            selectionListener.accept(0, checkedMessages.size());
        }
    }

    protected void pruneCheckedIds() {
        // Only in selection mode, ids of checked messages that are no longer in messages are
        // removed from the set, with no listener call.
        if(isSelectionMode()) {
            HashSet<String> existing = new HashSet<String>();
            for (MailMessage m: messages) {
                existing.add(m.getId());
            }

            Iterator<String> it = checkedMessages.getIds().iterator();
            while (it.hasNext()) {
                String checkedId = it.next();
                if(!existing.contains(checkedId)) {
                    checkedMessages.removeMessage(checkedId);
                }
            }
        }
    }
    public void toggleAll() {
        // In selection mode everything is cleared, otherwise everything is checked, so the toggle
        // follows the mode rather than the checked count.
        if(isSelectionMode()) {
            deselectAll();
        } else {
            selectAll();
        }
    }
    public void selectAll() {
        setAllChecked(true);
    }
    
    public void deselectAll() {
        setAllChecked(false);
    }

    private void setAllChecked(boolean checked) {
        // The old count is taken before anything changes; for example, 2 of 5 distinct messages
        // checked and selectAll gives accept(2, 5) after one notifyDataSetChanged.
        int oldSelected = checkedMessages.size();
        applySelectionToAll(checked);
        notifyDataSetChanged();
        selectionListener.accept(oldSelected, checkedMessages.size());
    }

    public void applySelectionToAll(boolean checked) {
        // Selection mode follows the argument, and the per-message calls skip notification;
        // clearing the whole set after unchecking also drops ids of messages not in the current
        // list.
        setSelectionMode(checked);
        for (MailMessage message : messages) {
            setMessageChecked(message, checked, false);
        }
        if (!checked) {
            getCheckedSet().clear();
        }
    }

    public void setMessageChecked(final MailMessage message, final boolean checked, final boolean notify) {
        final int oldSelected = checkedMessages.size();
        // The flag is set unconditionally, while the set changes only when it disagrees, so
        // checking an already-contained id leaves the count unchanged; with notify false the
        // caller must refresh the list and inform the listener.
        message.setChecked(checked);
        int newSelected = oldSelected;
        if(checked && !checkedMessages.contains(message.getId())) {
            checkedMessages.addMessage(message);
            newSelected++;
        } else if (!checked && checkedMessages.contains(message.getId())) {
            checkedMessages.removeMessage(message.getId());
            newSelected--;
        }
        if(notify) {
            notifyDataSetChanged();
            selectionListener.accept(oldSelected, newSelected);
        }
    }
    public SelectedMailMessages getCheckedSet() {
        // Returns the live set, so changes made through it are not reported to selectionListener
        // by this class.
        return checkedMessages;
    }

    public int getSelectionState() {
        return selectionState;
    }

    int getAvatarSize() {
        return avatarSize;
    }
}
