/*
 * Abstract mail list screen: it inflates a layout chosen by the subclass, holding a
 * pull-to-refresh list, a top action bar and a bottom bar, and turns taps on messages into either
 * opening the message or toggling its checked state in the subclass's adapter. Changes in the
 * checked count flow through accept, which switches selection mode on or off and refreshes the
 * bottom buttons and the title. All bottom and quick actions share the BottomAction hierarchy.
 * Read and flag changes are applied to the loaded items and then sent to the data manager. Move,
 * trash and spam go through confirmation dialogs whose results come back in onActivityResult under
 * the request codes declared below. The callbacks and accessor are set in onAttach, the data
 * manager in onCreate and the views in onCreateView, so the list and bar methods need onCreateView
 * to have run.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.bottombar.BottomBar;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.ActionListDialog.ActionItem;
import ru.pelraro.ctrl.dialogs.BaseSwitchableDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamConfirmDialog;
import ru.pelraro.ctrl.dialogs.MarkSpamConfirmDialog;
import ru.pelraro.ctrl.dialogs.MoveFromTrashDialog;
import ru.pelraro.ctrl.dialogs.MoveTrashConfirmDialog;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.fragments.view.quickactions.QAListView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.IntPairListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.SelectedMailMessages;
import ru.pelraro.mailbox.net.RequestArbitor.CompletionListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.pulltorefresh.PullToRefreshBase;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.BackHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.MailMessageListener;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.FlurryEvent;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.gcm.ShowNotificationTask;

public abstract class MailsAbstractFragment extends Fragment implements MailQueryFactory, IntPairListener, BackHandler {

    /**
     * Request codes given to setTargetFragment so onActivityResult can tell which dialog returned;
     * they must stay distinct from each other and from the other codes checked there (16323, 156,
     * 157).
     */
    private static final int REQUEST_FLAG_ACTIONS = 142;
    private static final int REQUEST_READ_ACTIONS = 143;
    private static final int REQUEST_MOVE_FOLDER = 144;
    private static final int REQUEST_MOVE_TO_TRASH = 145;
    private static final int REQUEST_MOVE_FROM_TRASH = 146;
    private static final int REQUEST_MARK_SPAM = 147;
    private static final int REQUEST_MARK_NOT_SPAM = 148;

    private static final Log LOG = Log.forClass(MailsAbstractFragment.class);
    /**
     * Fetched from the application in onCreate and null before that, so folder lookups and
     * markMessages need onCreate to have run.
     */
    private CommonDataManager dataManager;
    private View rootView;
    protected View emptyStateView;

    /**
     * True once the first visible row index reaches 10; a tap on the top bar scrolls back to the
     * top only while this is set.
     */
    protected boolean isScrolled = false;
    protected PullToRefreshListView mailListView;
    /**
     * Host activity, cast in onAttach and cleared in onDetach; openMessage and openDrawer call it,
     * so they need the fragment to be attached.
     */
    protected MailMessageListener activityCallbacks;
    protected ActionBar actionBar;
    protected BottomBar bottomBar;
    /**
     * Taken from the host activity, which onAttach casts to BaseMailActivity; markMessages sends
     * its server update through it.
     */
    protected SimpleAccessor accessor;

    protected ActionBar getActionBar() {
        return actionBar;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement MailMessageListener and extend BaseMailActivity, or these casts
        // throw ClassCastException at attach time.
        activityCallbacks = (MailMessageListener) activity;
        accessor = ((BaseMailActivity) getActivity()).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must be the MailApplication subclass for this cast to hold.
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain bottom_bar, top_bar and mail_list views, because the
        // lookups below cast and use them with no null checks.
        rootView = inflater.inflate(getLayoutResId(), container, false);

        bottomBar = (BottomBar) rootView.findViewById(R.id.bottom_bar);

        actionBar = (ActionBar) rootView.findViewById(R.id.top_bar);

        mailListView = (PullToRefreshListView) rootView.findViewById(R.id.mail_list);
        mailListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.list_divider));
        mailListView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.mail_list_divider_height));
        mailListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mailListView.getRefreshableView().setOnItemClickListener(itemClickListener);
        mailListView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
        mailListView.setOnScrollListener(scrollListener);
        // Closes any open quick action when a pull starts; setupPullToRefresh installs a listener
        // that does the same.
        mailListView.setOnPullListener(new RefreshListener());
        ((QAListView) mailListView.getRefreshableView()).setMailboxListener(this);
        registerForContextMenu(mailListView);

        // Tapping the top bar is a shortcut back to the top, active only after the list has
        // scrolled past its first ten rows.
        rootView.findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isScrolled) {
                    resetListPosition();
                }
            }
        });

        // Needs bottomBar, found above, and reads the current folder id from the data manager set
        // in onCreate.
        initBottomButtons();

        return rootView;
    }

    protected abstract int getLayoutResId();

    /**
     * Builds the bar in a fixed order: read, flag and move, then a spam or not-spam button, then
     * trash. Folders 500000 and 500001 get no spam button, folder 950 gets the not-spam button and
     * any other folder gets the spam button. Read and flag use type -1, so they decide what to do
     * from the selection when clicked. The empty id lists make every action work on whatever is
     * checked at that time.
     */
    private void initBottomButtons() {
        bottomBar.addItem(R.drawable.bottom_button_mail_read, new ReadAction(-1));
        bottomBar.addItem(R.drawable.bottom_button_flag, new FlagAction(-1));
        bottomBar.addItem(R.drawable.bottom_button_folders, new MoveAction());
        final long folderId = getCurrentFolderId();
        if (folderId != 500000L && folderId != 500001L) {
            if (folderId != 950L) {
                bottomBar.addItem(R.drawable.bottom_button_spam, new MarkSpamAction());
            } else {
                bottomBar.addItem(R.drawable.bottom_button_spam_no, new MarkNotSpamAction());
            }
        }
        bottomBar.addItem(R.drawable.bottom_button_trash, new DeleteAction());
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Runs on every scroll: a firstVisibleItem of 12 sets isScrolled, a value of 3 clears
            // it.
            updateScrolledState(firstVisibleItem);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any change of scroll state closes an open quick action; -1 means no row currently
            // shows one.
            if (((QAListView) mailListView.getRefreshableView()).getSelectedPosition() != -1) {
                ((QAListView) mailListView.getRefreshableView()).dismissCurrentAction();
            }
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final MailMessage message = (MailMessage) parent.getAdapter().getItem(position);
            // Rows whose item is null are ignored.
            if (message == null) {
                return;
            }
            // With nothing checked, a tap opens the message. While at least one message is
            // checked, a tap on a quick-action row toggles that row instead, so the selection can
            // be extended by single taps.
            if (!hasSelection() || !(view instanceof QuickActionView)) {
                openMessage(message);
            } else {
                toggleMessageChecked(parent, (QuickActionView) view, position);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press starts or extends a selection: it closes any open quick action and
            // toggles the row. Returning true consumes the event so no click follows. Other views
            // return false and are left to the list's default handling.
            if (view instanceof QuickActionView) {
                ((QAListView) mailListView.getRefreshableView()).dismissCurrentAction();
                toggleMessageChecked(parent, (QuickActionView) view, position);
                return true;
            }
            return false;
        }
    };

    protected abstract BaseMailMessagesAdapter getAdapter();

    /**
     * Works out the new checked count before flipping the flag. For example, with 2 messages
     * checked and an unchecked one tapped, oldCount is 2 and newCount is 3. Only the row's first
     * child is redrawn, not the whole list, and then accept drives selection mode and the bottom
     * buttons.
     */
    private void toggleMessageChecked(AdapterView<?> parent, QuickActionView view, int position) {
        final MailMessage message = (MailMessage) parent.getItemAtPosition(position);
        final int oldCount = getAdapter().getCheckedSet().size();
        final int newCount = message.isChecked() ? oldCount - 1: oldCount + 1;
        getAdapter().setMessageChecked(message, !message.isChecked(), false);
        getAdapter().updateItemView(view.getChildAt(0), position, message);
        accept(oldCount, newCount);
    }

    /**
     * Closes any quick action and cancels the shown notification before handing the message to the
     * host activity.
     */
    void openMessage(MailMessage message) {
        ((QAListView) mailListView.getRefreshableView()).dismissCurrentAction();
        ShowNotificationTask.cancelNotification(getSupportActivity());
        activityCallbacks.onMessageOpened(message);
    }

    /**
     * Pull listener installed in onCreateView; all it does is close the open quick action.
     */
    private final class RefreshListener implements PullToRefreshBase.OnPullListener {

        @Override
        public void onPull() {
            ((QAListView) mailListView.getRefreshableView()).dismissCurrentAction();
        }
    }

    @Override
    public void accept(final int oldCount, final int newCount) {
        updateBottomButtons();
        if (oldCount == 0 && newCount != 0) {
            setSelectionMode(true);
        } else if (oldCount != 0 && newCount == 0) {
            setSelectionMode(false);
        } else {
            updateTitle();
        }
    }

    /**
     * Does nothing when the current folder cannot be found. In selection mode the subclass formats
     * an HTML title from the folder's total and the checked count; otherwise the plain folder
     * title is shown.
     */
    protected void updateTitle() {
        final MailBoxFolder folder = getCurrentFolder();
        if (folder != null) {
            if (hasSelection()) {
                final int messagesCount = folder.getMessagesCount();
                final int selectedCount = getAdapter().getCheckedSet().size();
                actionBar.setHtmlTitle(formatTitle(messagesCount, selectedCount));
            } else {
                final CharSequence folderTitle = getFolderTitle(folder);
                actionBar.setTitle(String.valueOf(folderTitle));
            }
        }
    }

    /**
     * Adds the unread count through the folder_title format only when it is above zero; with 0
     * unread it returns just the folder's name.
     */
    protected CharSequence getFolderTitle(MailBoxFolder folder) {
        final CharSequence name = folder.getName(getActivity());
        final int unreadMessagesCount = folder.getUnreadMessagesCount();
        return unreadMessagesCount > 0 ? Html.fromHtml(getString(R.string.folder_title, name, unreadMessagesCount)) : name;
    }

    /**
     * Returns 1 when every checked message is new, 0 when none is new, and -1 when they differ or
     * nothing is checked. For example, with states new, new, old by index, the loop starts at the
     * last one and sets status 0, then meets a new one and returns -1 at once.
     */
    private int getReadStatus() {
        int status = -1;
        final SelectedMailMessages checked = getAdapter().getCheckedSet();
        for (int i = checked.size() - 1; i >= 0; i--) {
            final boolean current = checked.isNew(i);
            if (status < 0) {
                status = current ? 1 : 0;
            } else {
                if ((status == 0 && current) || (status == 1 && !current)) {
                    return -1;
                }
            }
        }

        return status;
    }

    /**
     * Returns 0 when the adapter has no checked set.
     */
    int getSelectedCount() {
        final SelectedMailMessages checked = getAdapter().getCheckedSet();
        return checked == null ? 0 : checked.size();
    }

    /**
     * Subclass hook that fetches the folder's messages; loadFolder calls it only when the network
     * is available, and reloadData always passes 0.
     */
    protected abstract void loadData(int troubleType);

    /**
     * The same scheme as getReadStatus, but the local flagged is true for an unflagged message. So
     * 1 means every checked message is unflagged, which FlagAction answers by flagging them; 0
     * means all are flagged; -1 means mixed or nothing checked. Example: one flagged and one
     * unflagged message give -1.
     */
    int getFlaggedStatus() {
        int status = -1;
        final SelectedMailMessages checked = getAdapter().getCheckedSet();
        for (int i = checked.size() - 1; i >= 0; i--) {
            final boolean flagged = !checked.isFlagged(i);
            if (status < 0) {
                status = flagged ? 1 : 0;
            } else {
                if ((status == 0 && flagged) || (status == 1 && !flagged)) {
                    return -1;
                }
            }
        }

        return status;
    }

    /**
     * Delete action for the bottom bar or a quick action; which dialog it opens depends on whether
     * the current folder is 500002.
     */
    public final class DeleteAction extends BottomAction  {

        public DeleteAction(String... ids) {
            super(ids);
        }

        public DeleteAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(String... ids) {
            showMoveFromTrashDialog(getEvent(), ids);
        }
    }

    /**
     * Outside folder 500002 it shows a move-to-trash confirmation built by createMoveDialog, which
     * subclasses may replace. In folder 500002 it shows MoveFromTrashDialog. Each dialog targets
     * this fragment with its own request code, so onActivityResult logs the matching event.
     */
    private void showMoveFromTrashDialog(FlurryEvent event, String... ids) {
        if (dataManager.getCurrentFolderId() != 500002L) {
            final BaseSwitchableDialog baseSwitchableDialog = createMoveDialog(event, ids);
            baseSwitchableDialog.setTargetFragment(this, REQUEST_MOVE_TO_TRASH);
            baseSwitchableDialog.showAllowingStateLoss(getFragmentManager(), "MoveTrash");
        } else {
            final BaseSwitchableDialog dialog = MoveFromTrashDialog.newInstance(event, ids);
            dialog.setTargetFragment(this, REQUEST_MOVE_FROM_TRASH);
            dialog.showAllowingStateLoss(getFragmentManager(), "MoveFromTrash");
        }
    }

    /**
     * Default move-to-trash confirmation; overriding it changes only the branch outside folder
     * 500002.
     */
    protected BaseSwitchableDialog createMoveDialog(FlurryEvent event, String... ids) {
        return MoveTrashConfirmDialog.newInstance(event, ids);
    }

    /**
     * Clears the checked messages only when an adapter exists and something is checked.
     */
    private void clearSelectionIfActive() {
        if (getAdapter() != null && hasSelection()) {
            getAdapter().deselectAll();
        }
    }

    /**
     * The event is cast to QuickActionMoveEvent, so a MoveAction built with any other FlurryEvent
     * type throws ClassCastException. The ids-only constructor leaves the event null, which passes
     * the cast.
     */
    public final class MoveAction extends BottomAction {

        public MoveAction(String... ids) {
            super(ids);
        }

        public MoveAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(String... ids) {
            showFolderSelectionDialog((Flurry.QuickActionMoveEvent) getEvent(), ids);
        }
    }

    /**
     * Opens the folder picker with this fragment as target; the chosen folder id comes back under
     * REQUEST_MOVE_FOLDER, where it is only logged.
     */
    void showFolderSelectionDialog(Flurry.QuickActionMoveEvent event, String... ids) {
        final DialogFragment dialog = createFolderSelectionDialog(event, ids);
        dialog.setTargetFragment(this, REQUEST_MOVE_FOLDER);
        dialog.showAllowingStateLoss(getFragmentManager(), "FOLDER_SELECTION_DIALOG");
    }

    /**
     * Passes the current folder's id, so getCurrentFolder must return a folder here.
     */
    protected DialogFragment createFolderSelectionDialog(Flurry.QuickActionMoveEvent event, String... ids) {
        return FolderSelectionDialog.newInstanceWithEvent(event, R.string.mailbox_mailmessage_action_move_to_folder,
                getCurrentFolder().getId(), ids);
    }

    /**
     * With an explicit action type, the type goes straight to markMessages; with -1, onApply
     * decides from the selection.
     */
    public class FlagAction extends MarkAction {

        private final static String FLAG_TAG = "Flag/Unflag";

        public FlagAction(int actionType, String... ids) {
            super(actionType, ids);
        }

        @Override
        public void onApply(final String... ids) {
            // All unflagged (status 1) flags them with type 6 and all flagged (status 0) unflags
            // them with type 7, clearing the selection either way. A mixed or empty selection
            // instead opens a list dialog whose choice comes back under REQUEST_FLAG_ACTIONS.
            final int selectedCount = getAdapter().getCheckedSet().size();
            final int flaggedStatus = getFlaggedStatus();
            if (flaggedStatus == 1) {
                Flurry.logFlagEdit(selectedCount);
                markMessages(6, ids);
                getAdapter().deselectAll();
            } else if (flaggedStatus == 0) {
                Flurry.logUnflagEdit(selectedCount);
                markMessages(7, ids);
                getAdapter().deselectAll();
            } else {
                final ActionListDialog actionDialog = ActionListDialog.newInstance(
                        R.string.mapp_mark_sel, MarkFlagActions.values());
                actionDialog.setTargetFragment(MailsAbstractFragment.this, REQUEST_FLAG_ACTIONS);
                actionDialog.showAllowingStateLoss(getFragmentManager(), FLAG_TAG);
            }
        }

    }

    /**
     * Opens the not-spam confirmation. Its event constructor is private, so only code inside
     * MailsAbstractFragment, such as createMarkNotSpamAction, can attach an event.
     */
    public class MarkNotSpamAction extends BottomAction {

        public MarkNotSpamAction(String... ids) {
            super(ids);
        }

        private MarkNotSpamAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(String... ids) {
            showMarkNoSpamDialog(getEvent(), ids);
        }
    }

    /**
     * Opens the spam confirmation for the given or selected ids.
     */
    public class MarkSpamAction extends BottomAction {

        public MarkSpamAction(String... ids) {
            super(ids);
        }

        public MarkSpamAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(String... ids) {
            showMarkSpamDialog(getEvent(), ids);
        }
    }

    private void showMarkNoSpamDialog(FlurryEvent event, String... ids) {
        final BaseSwitchableDialog dialog = MarkNoSpamConfirmDialog.newInstanceWithEvent(event, ids);
        dialog.setTargetFragment(this, REQUEST_MARK_NOT_SPAM);
        dialog.showAllowingStateLoss(getFragmentManager(), "MarkNoSpam");
    }

    /**
     * The result comes back under REQUEST_MARK_SPAM, which onActivityResult logs together with
     * code 16323.
     */
    private void showMarkSpamDialog(FlurryEvent event, String... ids) {
        final MarkSpamConfirmDialog dialog = MarkSpamConfirmDialog.newInstance(event, ids);
        dialog.setTargetFragment(this, REQUEST_MARK_SPAM);
        dialog.showAllowingStateLoss(getFragmentManager(), "MarkSpam");
    }

    public class ReadAction extends MarkAction {

        private final static String READ_TAG = "Read/Unread";

        public ReadAction(int actionType, String... ids) {
            super(actionType, ids);
        }

        @Override
        public void onApply(final String... ids) {
            // All new (status 1) marks them read with type 2 and all read (status 0) marks them
            // new with type 1, clearing the selection. A mixed or empty selection opens a choice
            // list whose result comes back under REQUEST_READ_ACTIONS.
            final int selectedCount = getAdapter().getCheckedSet().size();
            final int readStatus = getReadStatus();
            if (readStatus == 1) {
                Flurry.logMarkReadEdit(selectedCount);
                markMessages(2, ids);
                getAdapter().deselectAll();
            } else if (readStatus == 0) {
                Flurry.logMarkUnreadEdit(selectedCount);
                markMessages(1, ids);
                getAdapter().deselectAll();
            } else {
                final ActionListDialog actionDialog = ActionListDialog.newInstance(
                        R.string.mapp_mark_sel, MarkReadActions.values());
                actionDialog.setTargetFragment(MailsAbstractFragment.this, REQUEST_READ_ACTIONS);
                actionDialog.show(getFragmentManager(), READ_TAG);
            }
        }
    }

    /**
     * Type -1 means decide from the selection through onApply. Any other value is an action code
     * for markMessages, which acts on codes 1, 2, 6 and 7.
     */
    public abstract class MarkAction extends BottomAction {

        private final int actionType;

        public MarkAction(int actionType, String... ids) {
            super(ids);
            this.actionType = actionType;
        }

        @Override
        public void execute(final String... ids) {
            if (actionType != -1) {
                executeAction(actionType, ids);
            } else {
                onApply(ids);
            }
        }

        public abstract void onApply(String... ids);

        /**
         * Subclasses may override this to change how an explicit type is applied.
         */
        public void executeAction(final int type, final String... ids) {
            markMessages(type, ids);
        }
    }

    /**
     * Click handler shared by the bottom bar buttons and the quick actions. Ids fixed at
     * construction are used when there are any; an empty list means act on whatever is checked
     * when the click happens. The optional event goes to the dialogs for logging and is null with
     * the ids-only constructor.
     */
    public abstract class BottomAction implements View.OnClickListener {

        private FlurryEvent event;
        private String[] ids;

        public BottomAction(String... ids) {
            this.ids = ids;
        }

        public BottomAction(FlurryEvent event, String... ids) {
            this.ids = ids;
            this.event = event;
        }

        protected FlurryEvent getEvent() {
            return event;
        }

        protected String[] getIds() {
            return ids;
        }

        protected void setIds(String[] ids) {
            this.ids = ids;
        }

        public abstract void execute(String... ids);

        @Override
        public void onClick(View view) {
            // Calling with no varargs gives an empty array, which picks the current selection.
            // onComplete runs right after execute returns, even when execute only opened a dialog.
            execute(ids.length == 0 ? getSelectedIds(): ids);
            onComplete();
        }

        /**
         * Does nothing by default; the flag and read quick action factories override it to log.
         */
        protected void onComplete() {
        }
    }

    /**
     * Copies the checked ids into an array sized from the checked set, in the order its getIds
     * iteration yields them.
     */
    public String[] getSelectedIds() {
        final String[] ids = new String[getAdapter().getCheckedSet().size()];
        int i = 0;
        for (String id : getAdapter().getCheckedSet().getIds()) {
            ids[i++] = id;
        }

        return ids;
    }

    /**
     * Selection mode means exactly this: at least one checked message. It is false while the
     * subclass has no adapter.
     */
    protected boolean hasSelection() {
        return getAdapter() != null && getAdapter().getCheckedSet().size() > 0;
    }

    /**
     * Sends a synthetic ACTION_CANCEL to end any touch gesture in progress, redraws the rows, then
     * moves to the top. It scrolls smoothly on API 8 and above when the last visible row is below
     * 120; otherwise it jumps there after the current layout pass through post. isScrolled is
     * cleared right away.
     */
    public void resetListPosition() {
        mailListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        getAdapter().notifyDataSetChanged();
        mailListView.clearFocus();
        // Example: with the last visible position at 40 on API 10 the list scrolls smoothly; at
        // position 300 it jumps straight to the first row.
        if (Build.VERSION.SDK_INT >= 8 && ((ListView) mailListView.getRefreshableView()).getLastVisiblePosition() < 120) {
            smoothScrollToTop();
        } else {
            mailListView.post(new Runnable() {
                @Override
                public void run() {
                    ((ListView) mailListView.getRefreshableView()).setSelection(0);
                }
            });
        }
        updateScrolledState(0);
    }

    protected abstract void refreshAdapter();

    /**
     * Scrolls up over 1000 ms by the first row's height times the adapter count: 80 px rows and 50
     * items give 4000 px. After 500 ms it forces position 0, so the list ends at the top even if
     * the scroll falls short. With no visible child it jumps at once.
     */
    @SuppressLint("NewApi")
    private void smoothScrollToTop() {
        View child = null;
        if (((ListView) mailListView.getRefreshableView()).getChildCount() > 0) {
            child = ((ListView) mailListView.getRefreshableView()).getChildAt(0);
        }
        if (child != null) {
            ((ListView) mailListView.getRefreshableView()).smoothScrollBy(-child.getHeight() * getAdapter().getCount(), 1000);
            mailListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ((ListView) mailListView.getRefreshableView()).setSelection(0);
                }
            }, 500);
        } else {
            ((ListView) mailListView.getRefreshableView()).setSelection(0);
        }
    }

    /**
     * Ten-row threshold: step 9 leaves the top-bar tap inactive, step 10 activates it.
     */
    void updateScrolledState(int step) {
        if (step >= 10) {
            isScrolled = true;
        } else {
            isScrolled = false;
        }
    }

    /**
     * Looks up the current folder through the data manager; the host activity must implement
     * AccessibilityErrorDelegate for this cast. Callers such as updateTitle and
     * getCurrentFolderName handle a null result.
     */
    protected MailBoxFolder getCurrentFolder() {
        return getDataManager().getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null),
                getDataManager().getCurrentFolderId());
    }

    protected String getCurrentFolderName() {
        final MailBoxFolder currentFolder = getCurrentFolder();
        return currentFolder != null ? currentFolder.getName(getActivity()) : null;
    }

    /**
     * Applies the change to the loaded items first, then asks the data manager to mark the same
     * ids and has the subclass refresh its adapter when that command completes. Codes: 1 sets new,
     * 2 clears new, 6 sets the flag and 7 clears it. Any other code changes no local item but is
     * still passed to markMail. Nothing happens when there is no adapter.
     */
    void markMessages(final int action, final String... ids) {
        if (getAdapter() != null) {
            // Membership is checked against a list, so each adapter item costs a linear scan of
            // the ids.
            final List<String> messageIds = Arrays.asList(ids);
            for (int i = getAdapter().getCount() - 1; i >= 0; i--) {
                final MailMessage message = (MailMessage) getAdapter().getItem(i);
                if (message != null && messageIds.contains(message.getId())) {
                    switch (action) {
                        case 1:
                            message.setIsNew(true);
                            break;
                        case 2:
                            message.setIsNew(false);
                            break;
                        case 6:
                            message.setFlagged(true);
                            break;
                        case 7:
                            message.setFlagged(false);
                            break;
                    }
                }
            }
            // Redraws once, after all the local changes.
            getAdapter().notifyDataSetChanged();
            // Wraps the server call so the accessor can run it; markMail receives the holder that
            // the accessor supplies.
            final AccessibilityAction accessibilityAction = new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder holder) throws AccessibilityException {
                    dataManager.markMail(holder, new CompletionListener() {

                        @Override
                        public void onCommandComplete(Command cmd) {
                            refreshAdapter();
                        }
                    }, action, ids);
                }
            };
            // onAccessed asks the accessor for the same action again with this same callback;
            // onAccessDenied does nothing, and onCancelled returns false.
            accessor.access(accessibilityAction, new AccessCallBack() {

                @Override
                public void onAccessed() {
                    accessor.access(accessibilityAction, this);
                }

                @Override
                public void onAccessDenied() {

                }

                @Override
                public boolean onCancelled() {
                    return false;
                }
            });
        }
    }

    /**
     * Entering closes quick actions, shows the bottom bar and switches the action bar to
     * select-all and cancel. Leaving hides the bottom bar and restores menu, search and new mail.
     * Both paths then notify the subclass, update the title and call onListUpdated, in that order.
     */
    protected void setSelectionMode(final boolean on) {
        if (on) {
            hideQuickActions();
            showBottomBar();
            actionBar.setLeftAction(selectAllAction);
            actionBar.setActions(new ActionBar.Action[]{cancelAction});
        } else {
            hideBottomBar();
            showDefaultActions();
        }

        onSelectionUpdated();
        updateTitle();
        onListUpdated();
    }

    /**
     * Default bar: menu on the left, search and new mail on the right.
     */
    protected void showDefaultActions() {
        actionBar.setLeftAction(menuAction);
        actionBar.setActions(new ActionBar.Action[]{searchAction, newMailAction});
    }

    /**
     * The subclass builds the HTML selection title; updateTitle passes the folder's total message
     * count and the checked count.
     */
    public abstract String formatTitle(int numMail, int numMailSelected);
    protected abstract void onSelectionUpdated();

    /**
     * Texts for the list's empty view and for the pull-to-refresh status label when there is no
     * network.
     */
    protected abstract String getEmptyText();
    protected abstract String getErrorText();

    /**
     * The count is read after toggleAll, so the log shows the selection as it is after the toggle.
     */
    private final ActionBar.Action selectAllAction = new ActionBar.Action() {
        @Override
        protected void onAction() {
            if (getAdapter() != null) {
                getAdapter().toggleAll();
                Flurry.logSelectAll(getAdapter().getCheckedSet().size());
            }
        }

        @Override
        protected int getTextRes() {
            return R.string.action_bar_select_all;
        }
    };

    private void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Called on every selection change from accept, before any mode switch.
     */
    private void updateBottomButtons() {
        updateFlagButton();
        updateReadButton();
        updateSpamButton();
    }

    /**
     * Status 1 (all checked messages unflagged) passes flag then unflag; 0 or -1 passes them the
     * other way round, so a mixed or empty selection is treated like an all-flagged one. Every
     * call installs a fresh FlagAction(-1).
     */
    private void updateFlagButton() {
        if (getFlaggedStatus() > 0) {
            bottomBar.updateItem(R.drawable.bottom_button_flag, R.drawable.bottom_button_unflag, new FlagAction(-1));
        } else {
            bottomBar.updateItem(R.drawable.bottom_button_unflag, R.drawable.bottom_button_flag, new FlagAction(-1));
        }
    }

    /**
     * An all-new selection or an empty one passes read then unread; any other selection passes the
     * reverse. Example: 3 checked, 2 new and 1 read, gives status -1 and takes the second branch.
     */
    private void updateReadButton() {
        if (getReadStatus() > 0 || getSelectedCount() == 0) {
            bottomBar.updateItem(R.drawable.bottom_button_mail_read, R.drawable.bottom_button_mail_unread, new ReadAction(-1));
        } else if (getSelectedCount() != 0){
            bottomBar.updateItem(R.drawable.bottom_button_mail_unread, R.drawable.bottom_button_mail_read, new ReadAction(-1));
        }
    }

    /**
     * Keeps the spam slot in step with the current folder, which may have changed since
     * initBottomButtons. Folders 500000 and 500001 lose both spam buttons. If a spam button is
     * present, it is switched to the variant for this folder, not-spam only for 950. If neither is
     * present, trash is removed and added back after the new spam button so that trash stays last.
     */
    private void updateSpamButton() {
        final long selectedFolder = getCurrentFolderId();

        if (selectedFolder == 500001L
                || selectedFolder == 500000L) {
            bottomBar.removeItem(R.drawable.bottom_button_spam_no);
            bottomBar.removeItem(R.drawable.bottom_button_spam);
        } else if (bottomBar.hasItem(R.drawable.bottom_button_spam) || bottomBar.hasItem(R.drawable.bottom_button_spam_no)) {
            if (selectedFolder != 950L) {
                bottomBar.updateItem(R.drawable.bottom_button_spam_no, R.drawable.bottom_button_spam, new MarkSpamAction());
            } else {
                bottomBar.updateItem(R.drawable.bottom_button_spam, R.drawable.bottom_button_spam_no, new MarkNotSpamAction());
            }
        } else {
            bottomBar.removeItem(R.drawable.bottom_button_trash);
            if (selectedFolder != 950L) {
                bottomBar.addItem(R.drawable.bottom_button_spam, new MarkSpamAction());
            } else {
                bottomBar.addItem(R.drawable.bottom_button_spam_no, new MarkNotSpamAction());
            }
            bottomBar.addItem(R.drawable.bottom_button_trash, new DeleteAction());
        }
    }

    public long getCurrentFolderId() {
        return getDataManager().getCurrentFolderId();
    }

    /**
     * Starts the compose screen through an implicit intent whose action string comes from
     * resources, with the default category added.
     */
    private final ActionBar.Action newMailAction = new ActionBar.Action(R.drawable.ic_top_bar_new_mail) {
        @Override
        protected void onAction() {
            Flurry.logMessageListNew();
            startActivity(new Intent(getString(R.string.action_new_mail)).addCategory(Intent.CATEGORY_DEFAULT));
        }
    };

    /**
     * Opens search with an empty query wrapped in MailboxSearch under the extra_search_query key.
     */
    private final ActionBar.Action searchAction = new ActionBar.Action(R.drawable.ic_top_bar_search) {
        @Override
        protected void onAction() {
            Flurry.logMessageListSearch();
            final Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra("extra_search_query", new MailboxSearch(""));
            startActivity(intent);
        }
    };

    /**
     * The menu button opens the drawer through the host, but not while messages are checked.
     */
    private final ActionBar.Action menuAction = new ActionBar.Action(R.drawable.ic_top_bar_menu) {
        @Override
        protected void onAction() {
            openDrawer();
        }
    };

    /**
     * Unchecks everything; isBackConsumed does the same on a back press.
     */
    private final ActionBar.Action cancelAction = new ActionBar.Action() {
        @Override
        protected void onAction() {
            getAdapter().deselectAll();
        }

        @Override
        protected int getTextRes() {
            return R.string.action_bar_cancel;
        }
    };

    /**
     * Shows the empty state only when an adapter exists and holds no items; with a null adapter
     * the list is left untouched.
     */
    protected void showEmptyStateIfNeeded() {
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            showEmptyState();
        }
    }

    /**
     * Sets the empty text first, then hands emptyStateView to the list; emptyStateView is not
     * assigned in this class.
     */
    protected void showEmptyState() {
        showEmptyText();
        mailListView.setEmptyView(emptyStateView);
    }

    /**
     * For subclasses to call when wiring the list: their adapter first, then the refresh handler,
     * then a pull listener that closes the open quick action.
     */
    protected void setupPullToRefresh() {
        setupAdapter();
        setupRefreshListener();

        // dismiss the open quick action on pull
        mailListView.setOnPullListener(new PullToRefreshBase.OnPullListener() {
            @Override
            public void onPull() {
                ((QAListView) mailListView.getRefreshableView()).dismissCurrentAction();
            }
        });
    }

    protected abstract void setupAdapter();

    /**
     * Pull-to-refresh reloads the current folder and then logs the refresh.
     */
    protected void setupRefreshListener() {
        mailListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
                Flurry.logMessageListUpdate();
            }
        });
    }

    /**
     * Reloads with trouble type 0, going through the network check in loadFolder.
     */
    protected void reloadData() {
        loadFolder(0);
    }

    /**
     * Without network it shows the error label, stops the refresh indicator and skips loadData.
     * With network it loads and then blanks the empty text, so no old message shows while loading.
     */
    private void loadFolder(int troubleType) {
        if (!MiscUtils.isNetworkAvailable(getActivity())) {
            showNetworkError();
        } else {
            loadData(troubleType);
            clearEmptyText();
        }
    }

    /**
     * The instanceof test fails only when mailListView is null, since the field's declared type is
     * PullToRefreshListView. It sets the error text as the pull status label and ends the refresh
     * animation.
     */
    protected void showNetworkError() {
        if (mailListView instanceof PullToRefreshListView) {
            mailListView.setStatusLabel(getErrorText());
            mailListView.onRefreshComplete();
        }
    }

    /**
     * The list's empty view, if there is one, must be a TextView for this cast.
     */
    protected void clearEmptyText() {
        final TextView emptyView = (TextView) mailListView.getRefreshableView().getEmptyView();
        if (emptyView != null) {
            emptyView.setText("");
        }
    }

    protected void showEmptyText() {
        final TextView emptyView = (TextView) mailListView.getRefreshableView().getEmptyView();
        if (emptyView != null) {
            emptyView.setText(getEmptyText());
        }
    }

    /**
     * Hook called at the end of setSelectionMode; it does nothing by default.
     */
    protected void onListUpdated() {
    }

    /**
     * Drops any selection, then reloads when an adapter exists; selectionMode is not read here.
     */
    protected void onDataChanged(boolean selectionMode) {
        clearSelectionIfActive();
        if (getAdapter() != null) {
            reloadData();
        }
    }

    public BottomBar getBottomBar() {
        return bottomBar;
    }

    /**
     * A back press first clears a selection and reports it as handled; back reaches the host only
     * when nothing is checked.
     */
    @Override
    public boolean isBackConsumed() {
        if (hasSelection()) {
            getAdapter().deselectAll();
            return true;
        }

        return false;
    }

    /**
     * Ignored while any message is checked.
     */
    private void openDrawer() {
        if (!hasSelection()) {
            activityCallbacks.onMenuPressed();
        }
    }

    public void hideQuickActions() {
        ((QAListView) mailListView.getRefreshableView()).dismissCurrentAction();
    }

    /**
     * Quick action factories: each builds an action bound to the given ids with a logging event,
     * and the delete event records the current folder id.
     */
    @Override
    public BottomAction createDeleteAction(String... ids) {
        return new DeleteAction(new Flurry.QuickActionDeleteEvent(getDataManager().getCurrentFolderId()), ids);
    }

    @Override
    public BottomAction createMarkSpamAction(String... ids) {
        return new MarkSpamAction(new Flurry.QuickActionMarkSpamEvent(), ids);
    }

    @Override
    public BottomAction createMarkNotSpamAction(String... ids) {
        return new MarkNotSpamAction(new Flurry.QuickActionMarkNotSpamEvent(), ids);
    }

    @Override
    public BottomAction createMoveAction(String... ids) {
        return new MoveAction(new Flurry.QuickActionMoveEvent(), ids);
    }

    /**
     * Flag and read quick actions carry an explicit action code, so a click sends it straight to
     * markMessages and onComplete then logs that code.
     */
    @Override
    public BottomAction createFlagAction(final int action, String... ids) {
        return new FlagAction(action, ids) {
            @Override
            protected void onComplete() {
                Flurry.logQuickActionFlag(action);
            }
        };
    }

    @Override
    public BottomAction createReadAction(final int action, String... ids) {
        return new ReadAction(action, ids) {
            @Override
            protected void onComplete() {
                Flurry.logQuickActionRead(action);
            }
        };
    }

    /**
     * Ignored before the view exists. Dialog results count only while something is checked: each
     * OK result logs the matching event with the checked count, and read and flag choices are
     * applied to the selection. Separately, codes 156 and 157 with OK refresh the adapter whether
     * or not anything is checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (rootView == null) {
            return;
        }
        if (hasSelection()) {
            if (requestCode == REQUEST_READ_ACTIONS) {
                if (resultCode == Activity.RESULT_OK) {
                    showReadActions((ActionItem) data.getSerializableExtra("extra_item_click_action"));
                }
            } else if (requestCode == REQUEST_FLAG_ACTIONS) {
                if (resultCode == Activity.RESULT_OK) {
                    handleFlagAction((ActionItem) data.getSerializableExtra("extra_item_click_action"));
                }
            } else if (requestCode == REQUEST_MOVE_FOLDER) {
                if (resultCode == Activity.RESULT_OK) {
                    logMoveToFolder(data.getLongExtra(FolderSelectionDialog.EXTRA_FOLDER_ID, 0));
                }
            } else if (requestCode == REQUEST_MOVE_TO_TRASH) {
                if (resultCode == Activity.RESULT_OK) {
                    Flurry.logMessageMoveToBin(getAdapter().getCheckedSet().size());
                }
            } else if (requestCode == REQUEST_MOVE_FROM_TRASH) {
                if (resultCode == Activity.RESULT_OK) {
                    Flurry.logDelete(getAdapter().getCheckedSet().size());
                }
            } else if (requestCode == REQUEST_MARK_NOT_SPAM) {
                if (resultCode == Activity.RESULT_OK) {
                    Flurry.logMarkNotSpam(getAdapter().getCheckedSet().size());
                }
            } else if ((requestCode == REQUEST_MARK_SPAM || requestCode == 16323)) {
                if (resultCode == Activity.RESULT_OK) {
                    Flurry.logMarkSpam(getAdapter().getCheckedSet().size());
                }
            }

            // Comes after the logging above, since the logs read the checked count. Any OK result
            // with a selection clears it, even for request codes not listed above.
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().deselectAll();
            }
        }
        if ((requestCode == 156) || requestCode == 157) {
            if (resultCode == Activity.RESULT_OK) {
                refreshAdapter();
            }
        }
    }

    /**
     * Logs the source folder, the target folder and the checked count; a missing folder id extra
     * gives 0.
     */
    private void logMoveToFolder(long folderId) {
        final int selectedCount = getAdapter().getCheckedSet().size();
        Flurry.logMessageListRemove(getDataManager().getCurrentFolderId(), folderId, selectedCount);
    }

    /**
     * Applies the dialog's choice to the checked ids and does nothing for any other item. The
     * selection is still intact here because onActivityResult clears it only afterwards.
     */
    private void handleFlagAction(ActionItem actionItem) {
        if (actionItem == MarkFlagActions.MARK_ALL_FLAGGED) {
            markMessages(6, getSelectedIds());
            Flurry.logFlagEdit(getSelectedIds().length);
        } else if(actionItem == MarkFlagActions.MARK_ALL_UNFLAGGED) {
            markMessages(7, getSelectedIds());
            Flurry.logUnflagEdit(getSelectedIds().length);
        }
    }

    /**
     * Read counterpart of handleFlagAction: MARK_ALL_READ sends code 2 and MARK_ALL_UNREAD sends
     * code 1 for the checked ids.
     */
    private void showReadActions(ActionItem actionItem) {
        if (actionItem == MarkReadActions.MARK_ALL_READ) {
            markMessages(2, getSelectedIds());
            Flurry.logMarkReadEdit(getSelectedIds().length);
        } else if(actionItem == MarkReadActions.MARK_ALL_UNREAD) {
            markMessages(1, getSelectedIds());
            Flurry.logMarkUnreadEdit(getSelectedIds().length);
        }
    }

    /**
     * Choices shown when the read state of the selection is mixed or empty; getTagValue returns
     * null for both.
     */
    public enum MarkReadActions implements ActionItem {

        MARK_ALL_READ(R.string.mapp_mark_all_read),
        MARK_ALL_UNREAD(R.string.mapp_mark_all_unread);

        int labelRes;

        MarkReadActions(int labelRes) {
            this.labelRes = labelRes;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(labelRes);
        }

        @Override
        public String getTagValue(Context context) {
            return null;
        }
    };

    /**
     * Choices shown when the flag state of the selection is mixed or empty; labels come from
     * string resources and getTagValue returns null.
     */
    public enum MarkFlagActions implements ActionItem {
        MARK_ALL_FLAGGED(R.string.mapp_mark_all_flagged),
        MARK_ALL_UNFLAGGED(R.string.mapp_mark_all_unflagged);

        int labelRes;

        MarkFlagActions(int labelRes) {
            this.labelRes = labelRes;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(labelRes);
        }

        @Override
        public String getTagValue(Context context) {
            return null;
        }
    };

}
