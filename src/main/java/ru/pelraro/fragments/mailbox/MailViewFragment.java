/*
 * Shows one mail message: a header with subject, date, address bubbles and flag and read icons,
 * the HTML body in an embedded WebView, and an attachment gallery. It also adds top-bar buttons
 * that step to older and newer messages, and bottom-bar buttons to reply, move, mark spam or
 * delete. The starting header comes as a serialized HeaderInfo in the fragment arguments.
 * onViewCreated asks the data manager for the full content, and commandCallback then shows that
 * content and starts MailQueryHandler's database queries, which find the neighbouring messages and
 * enable navigation. Loading, marking and downloading are wrapped in AccessibilityAction objects
 * and run through the accessor; in most of these, the onAccessed callback runs the same action
 * again. Confirmation dialogs and the folder browser report back through onActivityResult by
 * request code, and download progress reaches the progress dialog through ServerHandler.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;
import com.bridelio.android.view.web.TitleBarWebViewInterface;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.bottombar.BottomBar;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.BaseSwitchableDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamConfirmDialog;
import ru.pelraro.ctrl.dialogs.MarkSpamConfirmDialog;
import ru.pelraro.ctrl.dialogs.MoveFromTrashDialog;
import ru.pelraro.ctrl.dialogs.MoveTrashConfirmDialog;
import ru.pelraro.ctrl.dialogs.OpenAttachDialog;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.mailbox.attachments.AttachmentInfo;
import ru.pelraro.mailbox.cmd.AttachCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AttachDownloadCmd;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ContactInfoListener;
import ru.pelraro.ui.FileBrowserActivity;
import ru.pelraro.util.Dialogs;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.FileUtils;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;
import ru.pelraro.util.gcm.NewMailPush;

/**
 * The host activity must be a BaseMailActivity that also implements ContactInfoListener and
 * AccessibilityErrorDelegate, because onAttach and getCurrentFolder cast it to these types.
 */
@Log.LogConfig(level = Log.Level.D, tag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Delegates to MailViewFragmentFactory. The factory copies the header and the from-search flag
     * from the intent into the fragment arguments, and it may return the MailboxHeaderFragment
     * subclass instead of this class.
     */
    public static MailViewFragment newInstance(Intent intent) {
        return MailViewFragmentFactory.createFromIntent(intent);
    }

    /**
     * Key for the serialized HeaderInfo in the launching intent and again in the fragment
     * arguments; readHeaderFromBundle reads it back during onCreate.
     */
    public static final String EXTRA_MAIL_HEADER_INFO = "extra_mail_header_info";
    /**
     * When true in the arguments, setupActionBar leaves out the older and newer navigation
     * buttons.
     */
    public static final String EXTRA_FROM_SEARCH = "extra_from_search";

    public static final String ACTION_READ_MSG = "actionReadMsg";
    /**
     * Tokens passed to dbHandler.startQuery; MailQueryHandler.onQueryComplete switches on them to
     * tell which of the three queries has returned.
     */
    public static final int QUERY_OLDER = 1;
    public static final int QUERY_NEWER = 2;
    public static final int QUERY_CURRENT = 3;
    public static final int QUERY_DEFAULT = QUERY_OLDER;
    /**
     * Bundle key that keeps selectedAttach across recreation, so a save-as folder picked in the
     * file browser still has an attachment to download.
     */
    private static final String SELECTED_ATTACH_KEY = "selected_attach";

    /**
     * Request codes for the target-fragment dialogs and the folder browser; onActivityResult
     * dispatches on them, and handleRequestFlurry groups the spam and trash codes.
     */
    private static final int REQUEST_SAVE_AS_FOLDER = 102;
    private static final int REQUEST_MOVE_TRASH = 103;
    private static final int REQUEST_MARK_SPAM = 104;
    private static final int REQUEST_MARK_NO_SPAM = 105;
    private static final int REQUEST_MOVE_TO_FOLDER = 106;
    private static final int REQUEST_OPEN_ATTACH = 107;
    private static final int REQUEST_REPLY_ACTION = 108;
    private static final int REQUEST_MOVE_FROM_TRASH = 109;

    private static final Log LOG = Log.forClass(MailViewFragment.class);

    /**
     * Copied from the loaded content in bindAttachments; hideLoading shows the attachment counter
     * only when this is above zero.
     */
    private int attachCount;
    /**
     * Stays null until content is bound, and downloadAttach does nothing while it is null.
     */
    private Collection<Attach> attachList;
    private TextView showHiddenButton;
    private View showHiddenButtonView;
    private View headerView;
    /**
     * Protected accessors let a subclass that supplies its own header layout reach the views that
     * onCreateView binds.
     */
    protected View getHiddenBlock() {
        return hiddenBlock;
    }

    protected TextView getShowHiddenButton() {
        return showHiddenButton;
    }

    protected View getShowHiddenButtonView() {
        return showHiddenButtonView;
    }

    /**
     * Address rows looked up by id after the getHeaderLayoutId layout is inflated, so any subclass
     * layout must contain the same ids.
     */
    private LetterView fromBlock;
    private LetterView toBlock;
    private LetterView ccBlock;
    /**
     * Toggled by the show/hide button through setHiddenBlockVisible; its current visibility
     * decides which way the next click goes.
     */
    private View hiddenBlock;
    protected LetterView getToAddressBlock() {
        return toBlock;
    }

    protected LetterView getFromAddressBlock() {
        return fromBlock;
    }

    protected LetterView getCcAddressBlock() {
        return ccBlock;
    }

    private ImageView flaggedIcon;
    private ImageView readIcon;
    private MailApplication mailApplication;
    private AdapterView<ListAdapter> attachGallery;
    private ActionBar actionBar;
    private TitleBarWebViewInterface titleBarWebView;
    private AsyncDbHandler dbHandler;
    /**
     * Set by MailQueryHandler from the database neighbours of mailMessage. A null value disables
     * the matching top-bar button and makes the matching open method do nothing.
     */
    private HeaderInfo<MailMessage> olderHeader;
    private HeaderInfo<MailMessage> newerHeader;
    /**
     * Header of the message on screen. It starts as the argument header and switchHeader replaces
     * it on navigation. MailMessageContentHeaderInfo forwards flag, new, folder and account calls
     * to whatever this field holds at call time.
     */
    private HeaderInfo<?> headerInfo;
    private TextView subjectView;
    private TextView dateView;
    private BottomBar bottomBar;
    private View progressBar;
    private WebView webView;
    /**
     * Taken from the host activity in onAttach; every AccessibilityAction in this class runs
     * through it.
     */
    private SimpleAccessor accessor;
    private MailboxProfile profile;
    private CommonDataManager dataManager;

    protected WebView getWebView() {
        return webView;
    }

    protected MailMessageContent getMessageContent() {
        return messageContent;
    }

    private SharedPreferences preferences;
    /**
     * At most one dialog is held here. dismissProgress clears it, and onDownloadProgress updates
     * it only while it is non-null.
     */
    private ProgressDialog progressDialog;
    /**
     * Time in milliseconds of the last progress text update, used to limit updates to one every
     * 500 ms.
     */
    private long lastProgressUpdate = 0;
    private ContactInfoListener contactListener;
    private boolean fromSearch;
    /**
     * Id of the message on screen. The mark, move, spam, download and current-row queries all use
     * it, and the open methods change it before the new content arrives.
     */
    private String messageId;
    private View attachCounterView;
    private TextView attachCountLabel;
    private TextView attachSizeLabel;
    private AttachmentsAdapter<Attach> attachAdapter;
    /**
     * Sender taken from the loaded content; it is part of the attachment cache directory path in
     * tryOpenAttach and isAttachCached.
     */
    private String fromAddress;
    private MailMessageContent messageContent;
    /**
     * Database row of the current message returned by QUERY_CURRENT; its id is the pivot for the
     * older and newer queries.
     */
    private MailMessage mailMessage;
    /**
     * A new handler is made for each download; onDetach clears its reference, so progress messages
     * that arrive late are dropped.
     */
    private ServerHandler fileHandler;
    /**
     * Last attachment tapped, kept so the save-as result from the file browser knows which
     * attachment to download.
     */
    private Attach selectedAttach = null;
    /**
     * One client instance is reused every time setupWebView installs it on the WebView.
     */
    private final WebViewClient webViewClient = new MailWebViewClient();

    /**
     * Header built from a NewMailPush payload. The id comes from the push's subject field, the
     * subject from its text field, and the sender and account from the push. Flag and new state
     * live only in this object and start as unflagged and new. No recipient data is taken from the
     * push: to is empty and cc null, so both address rows are hidden, and the attachment count is
     * always 0.
     */
    public static class PushMessageHeaderInfo extends HeaderInfo<NewMailPush> {

        private static final long serialVersionUID = 174174591371936818L;
        private boolean flagged = false;
        private boolean isNewFlag = true;

        public PushMessageHeaderInfo() {
        }

        public PushMessageHeaderInfo(NewMailPush data) {
            super(data);
        }

        @Override
        public String getId() {
            return getData().subject;
        }

        @Override
        public String getSubject() {
            return getData().text;
        }

        @Override
        public String getFromAddress() {
            return getData().sender;
        }

        @Override
        public String getToAddress() {
            return "";
        }

        @Override
        public String getCcAddress() {
            return null;
        }

        @Override
        public String formatDate(Context context) {
            // Uses the push timestamp as epoch milliseconds for both the formatted date and
            // getDate.
            return DateFormatHelper.getInstance().formatDateTime(getData().timestamp, context);
        }

        @Override
        public Date getDate() {
            return new Date(getData().timestamp);
        }

        @Override
        public int getAttachCount() {
            return 0;
        }

        @Override
        public boolean isFlagged() {
            return flagged;
        }

        @Override
        public boolean isNew() {
            return isNewFlag;
        }

        @Override
        public long getFolderId() {
            return getData().folderId;
        }

        @Override
        public void setFlagged(boolean value) {
            flagged = value;
        }

        @Override
        public String getAccountName() {
            return getData().login;
        }

        @Override
        public void setNew(boolean value) {
            isNewFlag = value;
        }
    }

    /**
     * Header wrapping a database MailMessage row; MailQueryHandler uses it for the navigation
     * neighbours. Flag and new changes write through to the wrapped row object. To is empty and cc
     * null, so fillAddressBlock hides both rows until the full content replaces this header in the
     * view.
     */
    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage> {

        private static final long serialVersionUID = -8519000546353102257L;

        public MailMessageHeaderInfo() {
        }

        public MailMessageHeaderInfo(MailMessage data) {
            super(data);
        }

        @Override
        public String getSubject() {
            return getData().getSubject();
        }

        @Override
        public String getFromAddress() {
            return getData().mFromFull;
        }

        @Override
        public String getToAddress() {
            return "";
        }

        @Override
        public String getCcAddress() {
            return null;
        }

        @Override
        public String formatDate(Context context) {
            return DateFormatHelper.getInstance().formatDateTime(getData().getmDate().getTime(), context);
        }

        @Override
        public Date getDate() {
            return getData().getmDate();
        }

        @Override
        public int getAttachCount() {
            return 0;
        }

        @Override
        public boolean isFlagged() {
            return getData().isFlagged();
        }

        @Override
        public String getId() {
            return getData().getId();
        }

        @Override
        public boolean isNew() {
            return getData().isNew();
        }

        @Override
        public long getFolderId() {
            return getData().getFolder();
        }

        @Override
        public void setFlagged(boolean value) {
            getData().setFlagged(value);
        }

        @Override
        public String getAccountName() {
            return getData().getAccountName();
        }

        @Override
        public void setNew(boolean value) {
            getData().setIsNew(value);
        }
    }

    /**
     * Header over loaded content. Subject, addresses, date and attachment count come from the
     * content, but flag, new, folder id and account are forwarded to the fragment's headerInfo
     * field. For this reason showContent only binds it and never stores it in headerInfo: if it
     * became headerInfo, these calls would call themselves.
     */
    private class MailMessageContentHeaderInfo extends HeaderInfo<MailMessageContent> {

        private static final long serialVersionUID = 9197858362537254539L;

        public MailMessageContentHeaderInfo() {
        }

        MailMessageContentHeaderInfo(MailMessageContent data) {
            super(data);
        }

        @Override
        public String getId() {
            return getData().getId();
        }

        @Override
        public String getSubject() {
            return getData().getSubject();
        }

        @Override
        public String getFromAddress() {
            return getData().getFromFull();
        }

        @Override
        public String getToAddress() {
            return getData().getTo();
        }

        @Override
        public String getCcAddress() {
            return getData().getCC();
        }

        @Override
        public String formatDate(Context context) {
            return DateFormatHelper.getInstance().formatDateTime(getData().mMillis, context);
        }

        @Override
        public Date getDate() {
            return new Date(getData().mMillis);
        }

        @Override
        public int getAttachCount() {
            return getData().getAttachCount();
        }

        @Override
        public boolean isFlagged() {
            return headerInfo.isFlagged();
        }

        @Override
        public boolean isNew() {
            return headerInfo.isNew();
        }

        @Override
        public long getFolderId() {
            return headerInfo.getFolderId();
        }

        @Override
        public void setFlagged(boolean value) {
            headerInfo.setFlagged(value);
        }

        @Override
        public String getAccountName() {
            return headerInfo.getAccountName();
        }

        @Override
        public void setNew(boolean value) {
            headerInfo.setNew(value);
        }
    }

    /**
     * Serializable so a header can travel in Intent extras and fragment arguments; the wrapped
     * data object is serialized with it. The public no-argument constructors leave the data null,
     * so getters that read data fail until a constructor that takes data has been used.
     */
    public static abstract class HeaderInfo<T> implements Serializable {

        private static final long serialVersionUID = 1272838909685467912L;
        private T data;

        public HeaderInfo() {
        }

        HeaderInfo(T data) {
            this.data = data;
        }

        protected T getData() {
            return data;
        }

        public abstract String formatDate(Context context);

        public abstract void setFlagged(boolean value);

        public abstract String getId();

        public abstract void setNew(boolean value);

        public abstract String getSubject();

        public abstract String getFromAddress();

        public abstract String getToAddress();

        public abstract String getCcAddress();

        public abstract Date getDate();

        public abstract int getAttachCount();

        public abstract boolean isFlagged();

        public abstract boolean isNew();

        public abstract long getFolderId();

        public abstract String getAccountName();

        @Override
        public String toString() {
            // The subject is printed under the label getTheme().
            return "HeaderInfo [getTheme()=" + getSubject()
                    + ", getFolderId()=" + getFolderId() + ", getAccountName()=" + getAccountName() + "]";
        }
    }

    /**
     * Builds the fragment from an intent, choosing the class from the header's folder id.
     */
    private static final class MailViewFragmentFactory {
        private static MailViewFragment createFromIntent(Intent intent) {
            HeaderInfo<?> data = (HeaderInfo<?>) intent.getSerializableExtra(EXTRA_MAIL_HEADER_INFO);

            Bundle data2fragArgs = new Bundle();
            // The header is stored only when present; without it, readHeaderFromBundle leaves
            // headerInfo and messageId unset.
            if(data != null) {
                data2fragArgs.putSerializable(EXTRA_MAIL_HEADER_INFO, data);
            }
            data2fragArgs.putBoolean(EXTRA_FROM_SEARCH,
                    intent.getBooleanExtra(EXTRA_FROM_SEARCH, false));

            // Arguments are set after the class is chosen, so the base class and the subclass both
            // read the same bundle in onCreate.
            final MailViewFragment result = pickFragmentFor(data);

            result.setArguments(data2fragArgs);
            return result;
        }

        private static MailViewFragment pickFragmentFor(HeaderInfo<?> data) {
            // Folder id 500000 selects MailboxHeaderFragment; any other id, or a missing header,
            // gives the base class.
            if(data != null && data.getFolderId() == 500000L) {
                return new MailboxHeaderFragment();
            }

            return new MailViewFragment();
        }
    }

    /**
     * Static, and holds the fragment through a WeakReference, so the fragment can be collected
     * while download messages are still queued. Message what 1 carries an
     * AttachDownloadCmd.ProgressInfo; other codes are ignored.
     */
    protected static class ServerHandler extends Handler {
        private WeakReference<MailViewFragment> fragmentRef;

        /**
         * After clear, get returns null, so handleMessage drops every later message.
         */
        protected void clearFragment() {
            fragmentRef.clear();
        }

        public ServerHandler(MailViewFragment fragment) {
            fragmentRef = new WeakReference<MailViewFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef != null) {
                MailViewFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    switch (msg.what) {
                        case 1:
                            AttachDownloadCmd.ProgressInfo info = (AttachDownloadCmd.ProgressInfo) msg.obj;
                            fragment.onDownloadProgress(info.getAttach(), info.getLoaded(), info.getTotal());
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a left-shift key-down to the WebView and vibrates for 50 ms; only the
     * pre-Honeycomb long-click listener set in loadBody calls it.
     */
    private void dispatchKeyAndVibrate(final WebView webView) {
        final KeyEvent kd = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
        kd.dispatch(webView);
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    /**
     * Both casts throw ClassCastException if the host activity lacks these types; the accessor
     * must be in place before onViewCreated starts loading.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        contactListener = (ContactInfoListener) activity;
        accessor = ((BaseMailActivity) activity).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops progress updates for a download still in flight; without a started download the
        // handler is null.
        if(fileHandler != null) {
            fileHandler.clearFragment();
        }
    }

    /**
     * Falls back to the incoming-folder string when the data manager finds no folder for the
     * header's id.
     */
    private void updateFolderTitle() {
        final String theme;
        final MailBoxFolder folder = getCurrentFolder();
        theme = folder == null ? getString(R.string.mailbox_incoming) : folder.getName(getActivity());
        actionBar.setTitle(theme);
    }

    /**
     * Needs headerInfo to be set. The activity is passed as the error delegate, so it must
     * implement AccessibilityErrorDelegate.
     */
    protected MailBoxFolder getCurrentFolder() {
        final AccessCallBackHolder holder = new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null);
        return dataManager.getFolder(holder, headerInfo.getFolderId());
    }

    /**
     * readArguments has to run here, before onCreateView, because setupBottomBar and bindHeader
     * both read headerInfo. A saved selectedAttach is restored first so a pending save-as result
     * can still find it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            selectedAttach = (Attach) savedInstanceState.getSerializable(SELECTED_ATTACH_KEY);
        }

        dbHandler = new MailQueryHandler();

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The matching callback, onSharedPreferenceChanged, is empty, so preference changes do not
        // change the view.
        preferences.registerOnSharedPreferenceChangeListener(this);
        mailApplication = (MailApplication) getActivity().getApplicationContext();
        dataManager = mailApplication.getDataManager();
        readArguments();
    }

    /**
     * Inflates the root, the header and the show-hidden button, and hands the header to the
     * WebView wrapper as its embedded title bar. bindHeader runs last because it needs the
     * subject, date, flag and address views already found, and setupBottomBar relies on headerInfo
     * from onCreate.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mailview, container, false);

        headerView = inflater.inflate(R.layout.mailview_header);

        showHiddenButtonView = inflater.inflate(R.layout.mailview_show_hidden_btn);

        titleBarWebView = (TitleBarWebViewInterface) root.findViewById(R.id.mailbox_mailmessage_content_view);
        // The WebView comes from the wrapper view; the same wrapper is looked up again by id to
        // set the header.
        webView = titleBarWebView.getWebView();
        ((TitleBarWebViewInterface) root.findViewById(R.id.mailbox_mailmessage_content_view))
                .setEmbeddedTitleBarCompat(headerView);

        progressBar = headerView.findViewById(R.id.progress_bar);
        attachCountLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_count_label);
        attachSizeLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_size_label);

        actionBar = (ActionBar) root.findViewById(R.id.top_bar);
        setupActionBar();

        attachCounterView = headerView.findViewById(R.id.mailbox_mailcontent_attachcounter_view);

        bottomBar = (BottomBar) root.findViewById(R.id.bottom_bar);
        setupBottomBar();

        subjectView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_theme);
        dateView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_date);

        flaggedIcon = (ImageView) headerView.findViewById(R.id.mailbox_mailmessage_content_flagged);
        flaggedIcon.setOnClickListener(flagClickListener);
        readIcon = (ImageView) headerView.findViewById(R.id.mailbox_mailmessage_content_readed);
        readIcon.setOnClickListener(new ReadToggleClickListener());
        showHiddenButton = (TextView) showHiddenButtonView.findViewById(R.id.show_hidden_btn);
        // Runs before any label is set, so the width fits both labels from the start.
        sizeHiddenButton();
        // The address layout comes from getHeaderLayoutId and is attached to from_to_layout; the
        // address block ids are looked up only after this inflate.
        inflater.inflate(getHeaderLayoutId(), (LinearLayout) headerView.findViewById(R.id.from_to_layout), true);
        fromBlock = (LetterView) headerView.findViewById(R.id.from_addr_block);
        toBlock = (LetterView) headerView.findViewById(R.id.to_addr_block);
        ccBlock = (LetterView) headerView.findViewById(R.id.cc_addr_block);
        hiddenBlock = headerView.findViewById(R.id.hidden_block);

        // First bind from the argument header; showContent binds again once the full content has
        // loaded.
        bindHeader(headerInfo, false);

        attachGallery = (AdapterView<ListAdapter>) headerView.findViewById(R.id.attachments_gallery);

        letterPadding = (int) getResources().getDimension(R.dimen.mail_view_letter_content_padding);

        return root;
    }

    protected int getHeaderLayoutId() {
        return R.layout.mailview_header_from_to;
    }

    /**
     * Sets the button's minimum width to its left and right padding plus the wider of the
     * upper-cased hide and show labels, so switching the text does not resize it. For example,
     * padding of 8 and 8 with labels 40 and 46 pixels wide gives 62.
     */
    private void sizeHiddenButton() {
        int width = (int) (showHiddenButton.getPaddingLeft() + showHiddenButton.getPaddingRight() +
                Math.max(showHiddenButton.getPaint().measureText(getString(R.string.mailbox_hide).toUpperCase()),
                        showHiddenButton.getPaint().measureText(getString(R.string.mailbox_show).toUpperCase())));
        showHiddenButtonView.setMinimumWidth(width);
    }

    /**
     * Applies the base scrolling, zoom and cache settings. setupWebView calls this and then turns
     * JavaScript on again, so the disabled value set here does not last for message bodies.
     */
    public void configureWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(true);

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        webView.setInitialScale(1);

        settings.setJavaScriptEnabled(false);

        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Zoom-control and over-scroll settings are applied only on the API levels that the
        // version checks allow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            configureZoomControls(webView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Shows zoom buttons only when no multitouch feature is reported. When reached through
     * setupWebView, this result is overridden right away, since setupWebView turns display zoom
     * controls off on Honeycomb and later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void configureZoomControls(WebView webView) {
        final PackageManager packageManager = getActivity().getPackageManager();
        final boolean hasMultitouch =
                packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                        ||
                        packageManager.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        // On-screen zoom buttons are shown only on devices without multitouch
        webView.getSettings().setDisplayZoomControls(!hasMultitouch);
    }

    /**
     * Registers the observer before loading so read-state changes refresh the icon. The profile
     * login is needed later to locate cached attachments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        dataManager.registerObserver(resourceObserver);
        profile = dataManager.getMailboxContext().getProfile();
        updateFolderTitle();
        loadCurrentMessage();
        super.onViewCreated(view, savedInstanceState);
    }

    private void readArguments() {
        final Bundle args = getArguments();

        if (args != null) {
            readHeaderFromBundle(args);
        }
    }

    /**
     * A missing header leaves headerInfo and messageId as they were; the from-search flag defaults
     * to false.
     */
    private void readHeaderFromBundle(Bundle args) {
        HeaderInfo<?> info = (HeaderInfo<?>) args.getSerializable(EXTRA_MAIL_HEADER_INFO);

        if (info != null) {
            headerInfo = info;
            messageId = headerInfo.getId();
        }

        fromSearch = args.getBoolean(EXTRA_FROM_SEARCH);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();

        // WebView.onPause is called only on HONEYCOMB_MR1 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            webView.onPause();
        }
    }

    /**
     * Runs only when content is already loaded, that is, when coming back to the fragment. It
     * checks folder access again: if granted, the body is reloaded; if denied, the WebView is
     * cleared. Unlike the other access callbacks, onAccessed here calls loadBody directly instead
     * of running the action again.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        if (messageContent != null) {
            Flurry.logMessageView();

            final AccessibilityAction action = new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder holder) throws AccessibilityException {
                    if (headerInfo != null) {
                        dataManager.checkFolderAccessOrThrow(headerInfo.getFolderId());
                    }
                }
            };

            accessor.access(action, new AccessCallBack() {

                @Override
                public boolean onCancelled() {
                    return false;
                }

                @Override
                public void onAccessed() {
                    loadBody();
                }

                @Override
                public void onAccessDenied() {
                    webView.clearView();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                webView.onResume();
            }
        }
        super.onResume();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Unregisters the observer, detaches the WebView from its parent and destroys it. webView is
     * then set to null, so setNeedDrawBody becomes a no-op afterwards.
     */
    @Override
    public void onDestroyView() {
        dismissProgress();
        dataManager.unregisterObserver(resourceObserver);
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ignores null content and does nothing further while the views are not created. Otherwise it
     * stores the content, rebinds the header from it, loads the body and binds attachments. If the
     * header is still new, it marks it read locally and on the server.
     */
    private void showContent(final MailMessageContent content) {
        if (content != null) {
            messageContent = content;
            if (subjectView != null) {
                if (messageContent.getSubject() == null) {
                }

                bindHeader(createHeaderInfo(messageContent), true);

                loadBody();

                bindAttachments();

                if (headerInfo.isNew()) {
                    headerInfo.setNew(false);
                    final AccessibilityAction action = new AccessibilityAction() {

                        @Override
                        public void access(AccessCallBackHolder holder) throws AccessibilityException {
                            // Mark code 2 is the same code ReadToggleClickListener sends when a
                            // message stops being new; the id comes from the content's mail
                            // message id.
                            dataManager.markMail(holder, 2, new String[]{content
                                    .getMailMessageId()});
                        }
                    };
                    accessor.access(action, new AccessCallBack() {

                        @Override
                        public boolean onCancelled() {
                            return false;
                        }

                        @Override
                        public void onAccessed() {
                            // Runs the same action again through the accessor with this callback
                            // once access is granted.
                            accessor.access(action, this);
                        }

                        @Override
                        public void onAccessDenied() {
                        }
                    });
                }
                updateReadIcon();
            }
        }
    }

    /**
     * Removes the overflow-x:auto style string from the body and places the body in a fixed HTML
     * template. The base URL uses the webview_base_host string, the same host MailWebViewClient
     * checks links against. Automatic image loading is turned off here, overriding
     * configureWebView. On load, the template script clears the viewport tag's id and calls
     * MailApp.refresh with the page's scroll width, or 'device-width' when that width is 0; a page
     * 980 pixels wide gives MailApp.refresh(980).
     */
    private void loadBody() {
        setupWebView();

        // Only this exact attribute string is removed; any other spelling of the same style stays
        // in the body.
        String bodyHtml = messageContent.getBodyHTML().replace("style=\"overflow-x:auto;\"", "");

        webView.getSettings().setLoadsImagesAutomatically(false);

        webView.loadDataWithBaseURL(
                "http://" + getString(R.string.webview_base_host),
                "<!DOCTYPE html><html id='root'><head><style type=\"text/css\">body {font-family:helvetica; font-size: 11.5pt; }</style>" +
                        "<meta charset='utf-8' />" + JavaScriptBridgeInterface.SCRIPT_POLICY + "<meta id='viewport' name='viewport' content='width=320, initial-scale=1.0, maximum-scale=5.0' />" +
                        "<script type=\"application/javascript\" >window.addEventListener('load', function(){$v = document.getElementById('viewport');if( $v ){$r = document.getElementById('root');$v.id = '';MailApp.refresh($r.scrollWidth == 0 ? 'device-width' : $r.scrollWidth);}});</script>" +
                        "</head><body style='margin: 0px 0px 0px 0px; -khtml-nbsp-mode:space; -khtml-line-break:after-white-space; -webkit-text-size-adjust: none; word-wrap: break-word;' >PLACE FOR MESSAGE BODY</body></html>"
                        .replace("PLACE FOR MESSAGE BODY", bodyHtml), "text/html", "utf-8",
                null);
        // Before Honeycomb, long-click triggers dispatchKeyAndVibrate; returning false lets the
        // WebView's own long-click handling run as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            webView.setLongClickable(true);
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    dispatchKeyAndVibrate(webView);
                    return false;
                }
            });
        }
    }

    /**
     * Called on every loadBody, so the client, chrome client and bridge are installed again each
     * time. JavaScript must be enabled here because the template's load handler calls MailApp.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void setupWebView() {
        configureWebView(webView);
        if (Build.VERSION.SDK_INT == 17) {
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }

        });
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // The name MailApp must match the object the loadBody template script calls.
        webView.addJavascriptInterface(new JavaScriptBridgeInterface(this), "MailApp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
    }

    /**
     * Guards on webView rather than titleBarWebView, so after onDestroyView this does nothing.
     */
    private void setNeedDrawBody(boolean value) {
        if (webView != null) {
            titleBarWebView.setNeedDrawBody(value);
        }
    }

    private HeaderInfo<MailMessageContent> createHeaderInfo(MailMessageContent content) {
        return new MailViewFragment.MailMessageContentHeaderInfo(content);
    }

    void setFlagIcon(boolean flagged) {
        flaggedIcon.setImageResource(flagged ? R.drawable.ic_read_screen_flag : R.drawable.ic_read_screen_unflag);
    }

    /**
     * Navigation buttons appear only when not opened from search and the data manager's current
     * folder id is neither -3 nor -2; the back action is always set. updateNavigationButtons
     * enables the buttons once neighbours are known.
     */
    private void setupActionBar() {
        final long currentFolderId = dataManager.getCurrentFolderId();

        if (!fromSearch && currentFolderId != -3L
                && currentFolderId != -2L) {
            // Top navigation buttons
            actionBar.setActions(new ActionBar.Action[]{topUpAction, topDownAction});
        }

        actionBar.setLeftAction(backAction);
    }

    /**
     * Reply and move are always added, and delete last. The spam button is skipped for folder ids
     * 500000 and 500001; folder 950 gets the not-spam button instead of the spam button. For
     * example, folder 950 gives reply, move, not-spam, delete, and folder 500001 gives reply,
     * move, delete. Built once from the argument header, so navigation does not rebuild it.
     */
    private void setupBottomBar() {
        bottomBar.addItem(R.drawable.ic_bottom_bar_reply, new ReplyClickListener());

        bottomBar.addItem(R.drawable.ic_bottom_bar_move, new MoveToFolderClickListener());

        final long folderId = headerInfo.getFolderId();
        if (folderId != 500000L
                && folderId != 500001L) {

            if (folderId != 950L) {
                bottomBar.addItem(R.drawable.bottom_button_spam, new SpamClickListener());
            } else {
                bottomBar.addItem(R.drawable.bottom_button_spam_no, new NoSpamClickListener());
            }
        }

        bottomBar.addItem(R.drawable.ic_bottom_bar_delete, new MoveTrashClickListener());

        bottomBar.setEnabled(true);
    }

    /**
     * An empty subject shows a placeholder string; getSubject must not return null. The
     * fromLoading flag is only passed on to bindAddresses.
     */
    private void bindHeader(HeaderInfo<?> info, boolean fromLoading) {
        subjectView.setText(info.getSubject().length() > 0 ? info.getSubject() : getString(R.string.mailbox_mailmessage_empty_subject));

        setFlagIcon(info.isFlagged());

        dateView.setText(info.formatDate(getActivity().getApplicationContext()));
        bindAddresses(info, fromLoading);
        setupHiddenToggle();
    }

    /**
     * The from row gets the show-hidden button as its leading extra view. Subclasses can override
     * this method to use fromLoading, which this version ignores.
     */
    protected void bindAddresses(HeaderInfo<?> info, boolean fromLoading) {
        fillAddressBlockWithExtras(fromBlock, info.getFromAddress(), R.string.mailbox_from, showHiddenButtonView, null);
        fillAddressBlock(toBlock, info.getToAddress(), R.string.mailbox_to);
        fillAddressBlock(ccBlock, info.getCcAddress(), R.string.mailbox_cc);
    }

    protected void fillAddressBlock(LetterView addressBlock, String addressString, int viewModeId) {
        fillAddressBlockWithExtras(addressBlock, addressString, viewModeId, null, null);
    }

    private int letterPadding = 0;

    int getLetterPadding() {
        return letterPadding;
    }

    /**
     * Clears the row, adds the label, and hands the before element, or a blank View, to setViews.
     * An empty or null address string shows only the after element, or hides the row when there is
     * none. Otherwise it adds one bubble for each parsed address that has an email. If no parsed
     * address has an email, the row stays visible with only its label.
     */
    protected void fillAddressBlockWithExtras(LetterView addressBlock, String addressString, int viewModeId,
                                              View beforeListElement, View afterListElement) {
        addressBlock.removeAllViews();
        final View labelView = getLayoutInflater().inflate(R.layout.mailview_header_to_label);
        TextView labelLabel = (TextView) labelView.findViewById(R.id.label);
        labelLabel.setText(viewModeId);
        addressBlock.setViews(labelView, beforeListElement == null ? new View(getActivity()) : beforeListElement);
        addressBlock.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(addressString)) {
            if (afterListElement != null) {
                addressBlock.addView(afterListElement, wrapContentParams());
            } else {
                addressBlock.setVisibility(View.GONE);
            }
        } else {
            for (MailAddress address : AddressParser.parse(addressString)) {
                if (address.getEmail() != null) {
                    final View addressBubble = createAddressBubble(address);
                    addressBlock.addView(addressBubble, wrapContentParams());
                }
            }
        }
    }

    private static LinearLayout.LayoutParams wrapContentParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the click listener again on each bind. A click shows the hidden block when it is GONE
     * and hides it when it is VISIBLE or INVISIBLE.
     */
    private void setupHiddenToggle() {
        if (showHiddenButtonView != null) {
            showHiddenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setHiddenBlockVisible(hiddenBlock.getVisibility() == View.GONE);
                }
            });
        }
    }

    /**
     * The WebView is invalidated because the header is drawn as part of it.
     */
    protected void setHiddenBlockVisible(boolean hiddenShouldBeVisible) {
        webView.invalidate();
        hiddenBlock.setVisibility(hiddenShouldBeVisible ? View.VISIBLE : View.GONE);
        showHiddenButton.setText(hiddenShouldBeVisible ? R.string.mailbox_hide : R.string.mailbox_show);
    }

    /**
     * Picks the label by the count's last digit. The file1 form is used for a last digit of 1
     * except 11, the file2 form for a last digit of 2 to 4, and the file5 form otherwise.
     * Examples: 21 gives file1, 11 gives file5, 12 gives file2 because 12 % 10 is 2, and 0 gives
     * file5. The result is the count, a space and the label.
     */
    public static String getAttachCountText(Context context, Collection<? extends AttachmentInfo> attachList) {
        int res;
        final int count = attachList.size();
        res = R.string.mapp_file5;
        if (count % 10 > 1 && count % 10 < 5) {
            res = R.string.mapp_file2;
        } else if (count % 10 == 1 && count != 11) {
            res = R.string.mapp_file1;
        }
        return count + " " + context.getString(res);
    }

    /**
     * Sums every attachment's size; an empty collection formats 0.
     */
    public static String getAttachSizeText(Context context, Collection<? extends AttachmentInfo> attachList) {
        long attachSize = 0;
        for (AttachmentInfo attach : attachList) {
            attachSize += attach.getSize();
        }
        return Attach.formatSize(attachSize, context);
    }


    /**
     * Also stores the sender for cache paths. The gallery and labels are filled only when the
     * count is above zero and the list is non-null; the adapter gets a copy of the list. The
     * counter view's own visibility is left to hideLoading.
     */
    private void bindAttachments() {
        attachCount = messageContent.getAttachCount();
        attachList = messageContent.getAttachList();
        fromAddress = messageContent.getFrom();
        if (attachCount > 0 && attachList != null) {
            attachGallery.setVisibility(View.VISIBLE);

            List<Attach> attaches = new ArrayList<Attach>();
            attaches.addAll(attachList);
            attachAdapter = new AttachmentsAdapter<Attach>(getActivity(), attaches);
            attachGallery.setAdapter(attachAdapter);
            attachGallery.setOnItemClickListener(itemClickListener);

            final ArrayList<AttachmentInfo> infoList = new ArrayList<AttachmentInfo>(attachList);
            attachCountLabel.setText(getAttachCountText(getActivity(), infoList));
            attachSizeLabel.setText(getAttachSizeText(getActivity(), infoList));
        } else {
            attachGallery.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the counter, shows the spinner, stops drawing the body, clears the page and scrolls to
     * the top. webView must still exist.
     */
    private void showLoading() {
        attachCounterView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        setNeedDrawBody(false);
        webView.clearView();
        webView.scrollTo(0, 0);
        webView.invalidate();
    }

    /**
     * The counter is shown only when attachCount is above zero; drawing of the body resumes.
     */
    void hideLoading() {
        progressBar.setVisibility(View.GONE);
        if (attachCount > 0) {
            attachCounterView.setVisibility(View.VISIBLE);
        } else {
            attachCounterView.setVisibility(View.GONE);
        }
        setNeedDrawBody(true);
        webView.invalidate();
    }

    /**
     * Requests the full content for the argument header with commandCallback as the completion
     * listener. Cancelling access finishes the whole activity instead of leaving an empty view.
     */
    private void loadCurrentMessage() {
        final AccessibilityAction action = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                dataManager.getMailMessage(holder, headerInfo, true, commandCallback);
                showLoading();
            }
        };

        accessor.access(action, new AccessCallBack() {

            @Override
            public boolean onCancelled() {
                getActivity().finish();
                return true;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    /**
     * Does nothing when there is no newer neighbour. Otherwise it switches messageId, requests the
     * content by id, and shows the neighbour's header right away while loading. Cancelling only
     * hides the spinner. commandCallback later recomputes both neighbours.
     */
    private void openNewerMessage() {
        final AccessibilityAction action = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                if (newerHeader != null && newerHeader.getId() != null) {
                    messageId = newerHeader.getId();
                    showLoading();
                    dataManager.getMailMessage(holder, newerHeader.getId(), true, commandCallback);
                    switchHeader(newerHeader);
                }
            }
        };

        accessor.access(action, new AccessCallBack() {

            @Override
            public boolean onCancelled() {
                hideLoading();
                return true;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    /**
     * Mirrors openNewerMessage using the older neighbour.
     */
    private void openOlderMessage() {
        final AccessibilityAction action = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                if (olderHeader != null && olderHeader.getId() != null) {
                    messageId = olderHeader.getId();
                    showLoading();
                    dataManager.getMailMessage(holder, olderHeader.getId(), true, commandCallback);
                    switchHeader(olderHeader);
                }
            }
        };

        accessor.access(action, new AccessCallBack() {

            @Override
            public boolean onCancelled() {
                hideLoading();
                return true;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });

    }

    /**
     * Finds the row matching messageId for the profile's login; the QUERY_CURRENT result then
     * starts both neighbour queries. On SQLException the stack trace is printed and the neighbours
     * keep their old values.
     */
    private void queryCurrentMessage() {
        QueryBuilder builder;
        Dao dao;
        try {
            dao = MailContentProvider.getMailsDao(getActivity());
            builder = dao.queryBuilder();
            builder.where().eq("_id", messageId).and()
                    .eq("account", dataManager.getMailboxContext().getProfile().getLogin());
            dbHandler.startQuery(dao, builder, QUERY_CURRENT, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects rows in the mailbox context's current folder and account with _id at or below the
     * current row's, ordered by descending _id; the pivot is mailMessage's id. Skipped when
     * detached.
     */
    private void queryOlderMessages(String messageId) {
        if (getActivity() != null) {
            QueryBuilder builder;
            Dao dao;
            try {
                dao = MailContentProvider.getMailsDao(getActivity());
                builder = dao.queryBuilder();
                builder.orderBy("_id", false)
                        .where()
                        .le("_id", mailMessage.getId()).and()
                        .eq("mFolder", dataManager.getMailboxContext().getFolderId()).and()
                        .eq("account", dataManager.getMailboxContext().getProfile().getLogin());
                dbHandler.startQuery(dao, builder, QUERY_OLDER, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same filter with _id at or above the current row's, also descending, so the nearest newer
     * row ends up at the tail.
     */
    private void queryNewerMessages(String messageId) {
        if (getActivity() != null) {
            QueryBuilder builder;
            Dao dao;
            try {
                dao = MailContentProvider.getMailsDao(getActivity());
                builder = dao.queryBuilder();
                builder.orderBy("_id", false)
                        .where()
                        .ge("_id", mailMessage.getId())
                        .and()
                        .eq("mFolder", dataManager.getMailboxContext().getFolderId())
                        .and()
                        .eq("account", dataManager.getMailboxContext()
                                .getProfile()
                                .getLogin());
                dbHandler.startQuery(dao, builder, QUERY_NEWER, null);
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Receives the three database query results by token and turns them into the navigation
     * neighbours.
     */
    private class MailQueryHandler extends AsyncDbHandler {
        @Override
        protected void onQueryComplete(int token, Object cookie,
                                       List<?> cursor) {
            switch (token) {
                // The list is descending and at or below the pivot, so trimming from the head
                // through the pivot leaves the nearest older row first. For example, ids 9, 7, 5,
                // 3 with pivot 7 lose 9 and 7, and olderHeader becomes 5.
                case QUERY_OLDER:
                    if (cursor != null) {
                        trimListAroundId(
                                (List<MailMessage>) cursor,
                                mailMessage.getId(), false);
                        if (!cursor.isEmpty()) {
                            final MailMessage message = (MailMessage) cursor.get(0);

                            olderHeader = new MailMessageHeaderInfo(message);
                        } else {
                            olderHeader = null;
                        }
                    } else {
                        olderHeader = null;
                    }
                    updateNavigationButtons();
                    break;
                // The list is descending and at or above the pivot, so trimming from the tail
                // through the pivot leaves the nearest newer row last. For example, ids 12, 10, 7
                // with pivot 7 lose 7, and newerHeader becomes 10.
                case QUERY_NEWER:
                    if (cursor != null) {
                        trimListAroundId((List<MailMessage>) cursor,
                                mailMessage.getId(), true);
                        if (!cursor.isEmpty()) {
                            final MailMessage message =
                                    (MailMessage) cursor.get(cursor.size() - 1);

                            newerHeader = new MailMessageHeaderInfo(message);
                        } else {
                            newerHeader = null;
                        }
                    } else {
                        newerHeader = null;
                    }
                    updateNavigationButtons();
                    break;
                // The first row becomes mailMessage and both neighbour queries start from it. An
                // empty result leaves mailMessage unchanged and starts no query.
                case QUERY_CURRENT:
                    if (cursor != null && !cursor.isEmpty()) {
                        mailMessage = (MailMessage) cursor.get(0);
                        if (mailMessage != null) {
                            queryOlderMessages(mailMessage.getId());
                            queryNewerMessages(mailMessage.getId());
                        }
                    }
                    break;
                default:
                    break;
            }

        }

        // Drops entries from one end of the list up to and including the given message
        private void trimListAroundId(List<MailMessage> list, String messageId, boolean newer) {
            // Newer lists are trimmed from the tail and older lists from the head. If the id is
            // absent, the loop empties the list and the neighbour becomes null. Every row id must
            // be non-null for equals to be called.
            if (newer) {
                while (list.size() > 0 && !list.get(list.size() - 1).getId().equals(messageId)) {
                    list.remove(list.size() - 1);
                }
                if (!list.isEmpty() && list.get(list.size() - 1).getId().equals(messageId)) {
                    list.remove(list.size() - 1);
                }
            } else {
                while (list.size() > 0 && !list.get(0).getId().equals(messageId)) {
                    list.remove(0);
                }
                if (!list.isEmpty() && list.get(0).getId().equals(messageId)) {
                    list.remove(0);
                }
            }
        }
    }

    /**
     * Replaces the current header and refreshes the folder title, since the new header may report
     * a different folder, before rebinding the header views.
     */
    private void switchHeader(HeaderInfo<?> info) {
        headerInfo = info;
        final String title = info.getSubject();

        subjectView.setText(title.length() > 0 ?
                title :
                getString(R.string.mailbox_mailmessage_empty_subject));

        updateFolderTitle();

        bindHeader(info, false);
    }

    /**
     * Set true by finishOrOpenOlder; the public setter lets the host change it.
     */
    boolean finishRequested = false;

    public void setFinishRequested(boolean value) {
        this.finishRequested = value;
    }

    /**
     * Called after a move, spam or trash result: with no older neighbour the activity finishes;
     * otherwise the progress dialog is closed and the older message opens.
     */
    private void finishOrOpenOlder() {
        finishRequested = true;
        if (olderHeader == null) {
            getActivity().finish();
        } else {
            dismissProgress();
            openOlderMessage();
        }
    }

    /**
     * Opens the cached copy from the attachment directory built from the profile login, the sender
     * and the attachment's content id. It returns false when the file is not cached, so the caller
     * downloads it instead.
     */
    private boolean tryOpenAttach(String login, Attach attach) {
        if (isAttachCached(attach)) {
            File file = new File(AttachmentFiles.getAttachmentDir(getActivity().getApplicationContext(), profile.getLogin(), fromAddress,
                    attach.getMessageContentId()), attach.getFileName());
            if (file != null) {
                Flurry.logAttachOpenExternal(attach.getContentType());
                openFile(file);
                return true;
            }
        }
        return false;
    }

    private boolean isAttachCached(Attach attach) {
        boolean isCached = AttachmentFiles.isAttachDownloaded(getActivity().getApplicationContext(), profile.getLogin(), fromAddress, attach);
        return isCached;
    }

    /**
     * External storage path plus Download/, with a trailing slash.
     */
    private String getDownloadDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
    }

    /**
     * Remembers the attachment for a later save-as. The open dialog appears only when storage is
     * available and the size is strictly below free space; for example, 5 MB with 4 MB free shows
     * the not-ready dialog.
     */
    protected void openAttach(Attach attach) {
        selectedAttach = attach;
        if (isAttachSizeAllowed(attach, getActivity())) {
            showOpenAttachDialog(attach);
        } else {
            showSdCardNotReadyDialog();
        }
    }

    /**
     * The choice returns through onActivityResult with REQUEST_OPEN_ATTACH; showAllowingStateLoss
     * lets the dialog be shown even after state has been saved.
     */
    private void showOpenAttachDialog(Attach attach) {
        DialogFragment createDialog = OpenAttachDialog.newInstance(attach);
        createDialog.setTargetFragment(MailViewFragment.this, REQUEST_OPEN_ATTACH);
        createDialog.showAllowingStateLoss(getFragmentManager(), "OpenAttachDialog");
    }

    private Dialog showSdCardNotReadyDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
        ad.setTitle(R.string.app_name);
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = ad.create();
        dialog.show();
        return dialog;
    }

    /**
     * Builds the text: part 1, the quoted file name, part 2, a blank line, then part 3 and the
     * size text.
     */
    private StringBuffer buildDownloadConfirmText(Attach attach) {
        StringBuffer buff = new StringBuffer();
        buff.append(getString(R.string.mailbox_mailcontent_attach_download_confirm_part_1)).append(" ")
                .append("\"")
                .append(attach.getFileName())
                .append("\" ")
                .append(getString(R.string.mailbox_mailcontent_attach_download_confirm_part_2))
                .append("\n\n")
                .append(getString(R.string.mailbox_mailcontent_attach_download_confirm_part_3)).append(" ")
                .append(attach.getSizeText(getActivity()));
        return buff;
    }

    /**
     * Only RESULT_OK results are acted on, except that a cancelled reply choice logs a message
     * view. Save-as reads the chosen folder and downloads selectedAttach, which must not be null
     * for the download to start. Spam, not-spam, trash and move results close or step to the older
     * message. A move also logs the source folder and the target folder id, which defaults to 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SAVE_AS_FOLDER) {

                String savePathChooser = data.getStringExtra("EXT_FOLDER_FOR_SAVE");

                downloadAttach(selectedAttach, savePathChooser, false);
            } else if (handleRequestFlurry(requestCode) || requestCode == REQUEST_MOVE_TO_FOLDER) {
                finishOrOpenOlder();
            } else if (requestCode == REQUEST_OPEN_ATTACH) {
                handleAttachAction((OpenAttachDialog.AttachActions) data
                        .getSerializableExtra("extra_item_click_action"));
            } else if (requestCode == REQUEST_REPLY_ACTION) {
                handleReplyAction((ActionListDialog.ActionItem) data
                        .getSerializableExtra("extra_item_click_action"));
            }

            if (requestCode == REQUEST_MOVE_TO_FOLDER) {
                Flurry.logMessageRemove(headerInfo.getFolderId(),
                        data.getLongExtra(FolderSelectionDialog.EXTRA_FOLDER_ID, 0));
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_REPLY_ACTION) {
            Flurry.logMessageView();
        }
    }

    /**
     * Logs one event and returns true for the not-spam, spam, move-from-trash and move-to-trash
     * codes; code 16323 is also treated as spam. Any other code returns false.
     */
    private static boolean handleRequestFlurry(int requestCode) {
        boolean handleWasDone = true;
        if (requestCode == REQUEST_MARK_NO_SPAM) {
            Flurry.logMessageMarkNotSpam();
        } else if (requestCode == REQUEST_MARK_SPAM || requestCode == 16323) {
            Flurry.logMessageMarkSpam();
        } else if (requestCode == REQUEST_MOVE_FROM_TRASH) {
            Flurry.logMessageDelete();
        } else if (requestCode == REQUEST_MOVE_TRASH) {
            Flurry.logMessageMoveToBin();
        } else {
            handleWasDone = false;
        }
        return handleWasDone;
    }

    /**
     * Save goes to the Download directory. Save-as opens the file browser limited to folders and
     * waits for REQUEST_SAVE_AS_FOLDER. Open uses the cached copy, or downloads and then opens.
     */
    private void handleAttachAction(OpenAttachDialog.AttachActions action) {
        Attach attach = action.getAttach();
        switch (action) {
            case SAVE_ATTACH:
                downloadAttach(attach, getDownloadDirectory(), false);
                break;
            case SAVE_AS_ATTACH:
                Intent intent = new Intent(getActivity(), FileBrowserActivity.class);
                intent.putExtra("extra_only_folder", true);
                startActivityForResult(intent, REQUEST_SAVE_AS_FOLDER);
                break;
            case OPEN_ATTACH: {
                if (!tryOpenAttach(profile.getLogin(), attach)) {
                    downloadAttach(attach, getDownloadDirectory(), true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing without an attachment or bound content. A fresh ServerHandler replaces the old
     * one for progress messages. The action gets a DataManager from the activity's application
     * context, starts the load with AttachLoadCallback, and shows a progress dialog sized from the
     * attachment. It is skipped if the fragment has detached.
     */
    private void downloadAttach(final Attach attach, final String savePathChooser,
                                final boolean openAfterDownload) {
        if (attach != null && attachList != null) {
            Flurry.logAttachSave(attach.getContentType());

            fileHandler = new ServerHandler(this);
            final AccessibilityAction action = new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder holder)
                        throws AccessibilityException {
                    final Context context = getActivity();
                    if (context != null) {
                        final DataManager dataManager = ((MailApplication) (context.getApplicationContext()))
                                .getDataManager();
                        RequestArbitor.CompletionListener completion = new AttachLoadCallback(openAfterDownload);
                        final AttachCommand command = dataManager.loadAttach(
                                holder,
                                fileHandler,
                                attach,
                                fromAddress,
                                messageId,
                                savePathChooser, completion);
                        long size = getAttachSizeSafe(attach);
                        showDownloadProgress(size, command);
                    }
                }
            };
            accessor.access(action, new AccessCallBack() {
                @Override
                public boolean onCancelled() {
                    return false;
                }

                @Override
                public void onAccessed() {
                    accessor.access(action, this);
                }

                @Override
                public void onAccessDenied() {

                }
            });
        }
    }

    /**
     * Completion listener for one download; openAfterDownload is cleared after the first open so
     * the file is not opened twice.
     */
    private class AttachLoadCallback implements RequestArbitor.CompletionListener {
        private boolean openAfterDownload;

        private AttachLoadCallback(boolean openAfterDownload) {
            this.openAfterDownload = openAfterDownload;
        }

        /**
         * Closes the progress dialog first. The file returned by handleBadSession counts as
         * downloaded only if it is non-null, exists and the command status is OK; otherwise an
         * error toast is shown while attached.
         */
        @Override
        public void onCommandComplete(Command command) {
            dismissProgress();

            final AttachDownloadCmd downloadCmd = ((AttachCommand) command).getUploadCommand();

            final File attachTargetFile = downloadCmd.handleBadSession();
            if (attachTargetFile != null && attachTargetFile.exists() &&
                    downloadCmd.getStatus() == ServerRequest.Status.OK) {
                handleDownloaded(downloadCmd.executeWithRetries(), attachTargetFile);
            } else if (getActivity() != null) {
                showDownloadError(downloadCmd.getName());
            }
        }

        /**
         * Opens the file, or shows a toast with the string from executeWithRetries formatted into
         * file_saved_in_folder.
         */
        private void handleDownloaded(String email, File attachTargetFile) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                if (openAfterDownload) {
                    openAfterDownload = false;
                    openFile(attachTargetFile);
                } else if (activity != null) {
                    final String toast =
                            getString(R.string.file_saved_in_folder, email);
                    Toast.makeText(getActivity().getApplicationContext(), toast, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Without network it asks the user to restore the connection; otherwise it names the file
         * that failed.
         */
        private void showDownloadError(final String fileName) {
            if (getActivity() != null) {
                if (!MiscUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.mapp_restore_inet,
                            Toast.LENGTH_SHORT).show();
                } else {
                    final String toast = getString(R.string.error_file_loading, fileName);
                    Toast.makeText(getActivity(), toast,
                            Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * With a known size, shows a cancellable horizontal dialog whose cancel stops only this
     * command. With size 0, shows an indeterminate spinner whose cancel stops all requests through
     * cancelListener.
     */
    private void showDownloadProgress(long size, final AttachCommand uploadCommand) {
        if (size != 0) {
            final ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setTitle(getResources().getText(R.string.loading_progress));
            progress.setMessage("");
            progress.setCancelable(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    uploadCommand.cancel();
                }
            });

            progressDialog = progress;
            progressDialog.show();
        } else {
            progressDialog = ProgressDialog.show(
                    getActivity(), null, getResources().getText(R.string.loading_progress), size == 0, true);
            progressDialog.setOnCancelListener(cancelListener);
        }
    }

    /**
     * Cancels every request in RequestArbitor, not only the download.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            RequestArbitor.getInstance().cancelAll();
        }
    };

    /**
     * Any exception from getSize yields 0, which makes showDownloadProgress use the indeterminate
     * spinner.
     */
    private long getAttachSizeSafe(Attach attach) {
        long size = 0;
        try {
            size = attach.getSize();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Storage must be available and the size strictly below the free space.
     */
    private static boolean isAttachSizeAllowed(Attach attach, Context context) {
        return AttachmentFiles.isStorageAvailable(context)
                && attach.getSize() < AttachmentFiles.getAvailableSpace(context);
    }

    /**
     * Ignored when there is no dialog or the total is 0, and throttled to one update per 500 ms.
     * The text shows loaded over total, and the percent is 100 × position / size in long
     * arithmetic: 1,500,000 of 6,000,000 gives 25.
     */
    public void onDownloadProgress(Attach attachment, long position, long size) {

        if (progressDialog != null && size != 0) {
            final long time = System.currentTimeMillis();
            if (time - lastProgressUpdate >= 500) {
                lastProgressUpdate = time;
                final String message = new StringBuilder().append(Dialogs.formatShortFileSize(getActivity(), position))
                        .append(" / ").append(Dialogs.formatShortFileSize(getActivity(), size)).toString();

                progressDialog.setMessage(message);
                if (size > 0) {
                    final int percent = (int) (100 * position / size);
                    progressDialog.setProgress(percent);
                }
            }
        }
    }

    /**
     * A missing file shows a toast. Otherwise an ACTION_VIEW intent uses FileUtils for the uri and
     * MIME type; no handler or a SecurityException shows a toast, and the view is logged either
     * way.
     */
    private void openFile(File attachTargetFile) {
        if (!attachTargetFile.exists()) {
            Toast.makeText(getActivity(), R.string.file_dose_not_exists,
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = attachTargetFile;
            intent.setDataAndType(FileUtils.toUri(file),
                    FileUtils.getMimeType(file, false, null));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(getActivity(), R.string.application_unavailable_to_open_this_file,
                        Toast.LENGTH_SHORT).show();
            }
            Flurry.logAttachView();
        }
    }

    /**
     * Flips the flag locally and updates the icon before the server call. The action reads the new
     * state and sends mark code 6 when flagged and 7 when unflagged for messageId.
     */
    public void toggleFlagged() {
        headerInfo.setFlagged(!headerInfo.isFlagged());
        setFlagIcon(headerInfo.isFlagged());
        final AccessibilityAction flagAction = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                if (headerInfo.isFlagged()) {
                    Flurry.logMessageFlag();
                    dataManager.markMail(holder, 6, new String[]{messageId});
                } else {
                    Flurry.logMessageUnflag();
                    dataManager.markMail(holder, 7, new String[]{messageId});
                }
            }
        };
        accessor.access(flagAction, new AccessCallBack() {

            @Override
            public boolean onCancelled() {
                return false;
            }

            @Override
            public void onAccessed() {
                accessor.access(flagAction, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    private void showMarkNoSpamDialog() {
        BaseSwitchableDialog spam = MarkNoSpamConfirmDialog.newInstance(messageId);
        spam.setTargetFragment(MailViewFragment.this, REQUEST_MARK_NO_SPAM);
        spam.showAllowingStateLoss(getFragmentManager(), "MarkNoSpam");
    }

    private void showMarkSpamDialog() {
        final MarkSpamConfirmDialog spam = MarkSpamConfirmDialog.newInstance(messageId);
        spam.setTargetFragment(MailViewFragment.this, REQUEST_MARK_SPAM);
        spam.showAllowingStateLoss(getFragmentManager(), "MarkSpam");
    }

    /**
     * The bubble shows the address's name when it is not blank, and the address's toString
     * otherwise. A tap opens the contact card, and the avatar is loaded at bubble_avatar_size.
     */
    private View createAddressBubble(final MailAddress address) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactCard(address);
            }
        });

        String bubbleText;
        String name = address.getName();
        if (name != null && name.trim().length() != 0) {
            bubbleText = name;
        } else {
            bubbleText = address.toString();
        }

        ((TextView) view.findViewById(R.id.text)).setText(bubbleText);

        int avatarSize = (int) getActivity().getResources().getDimension(R.dimen.bubble_avatar_size);
        ImageView leftIcon = (ImageView) view.findViewById(R.id.left_icon);
        mailApplication.getImageLoader().displayAvatarForCurrentAccount(leftIcon, address.getEmail(), address.getName(), avatarSize, getActivity());
        return view;
    }

    /**
     * Passes name, email and full address text to the host's contact listener; a null address is
     * ignored.
     */
    private void openContactCard(MailAddress address) {
        if (address != null) {
            contactListener.onContactInfoUpdated(new ContactInfoFragment.ContactInfo(
                    address.getName(),
                    address.getEmail(),
                    address.toString()));
        }
    }

    /**
     * The down button follows the older neighbour and the up button the newer one.
     */
    private void updateNavigationButtons() {
        if (olderHeader != null) {
            actionBar.setActionEnabled(true, topDownAction);
        } else {
            actionBar.setActionEnabled(false, topDownAction);
        }
        if (newerHeader != null) {
            actionBar.setActionEnabled(true, topUpAction);
        } else {
            actionBar.setActionEnabled(false, topUpAction);
        }
    }

    private final ActionBar.Action topUpAction = new ActionBar.Action(R.drawable.top_bar_up_btn) {
        @Override
        protected void onAction() {
            openNewerMessage();
        }
    };

    private final ActionBar.Action topDownAction = new ActionBar.Action(R.drawable.top_bar_down_btn) {
        @Override
        protected void onAction() {
            openOlderMessage();
        }
    };

    private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().onBackPressed();
        }
    };

    /**
     * Ignored once detached. On failure it shows a network or generic toast and hides the spinner
     * and dialog; on success it shows the content. Either way it queries the current row so the
     * neighbours are recomputed for messageId.
     */
    private final RequestArbitor.CompletionListener commandCallback = new RequestArbitor.CompletionListener() {
        @Override
        public void onCommandComplete(Command command) {
            if (getActivity() != null) {
                if (((ServerRequest) command).getStatus() != ServerRequest.Status.OK) {
                    if (!MiscUtils.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), R.string.mapp_restore_inet,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.operation_unsuccess,
                                Toast.LENGTH_SHORT).show();
                    }
                    hideLoading();
                    dismissProgress();
                } else {
                    Flurry.logMessageView();
                    showContent(((GetMailMessageCommand) command).getContent());
                }
                queryCurrentMessage();
            }
        }
    };

    /**
     * Flagging needs network; without it only a toast appears and the icon is left unchanged.
     */
    private final View.OnClickListener flagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                if (MiscUtils.isNetworkAvailable(getActivity())) {
                    toggleFlagged();
                } else {
                    Toast.makeText(getActivity(), R.string.mapp_restore_inet, 1000).show();
                }
            }
        }
    };

    /**
     * Watches the mail message content type; any change refreshes the read icon from headerInfo,
     * and invalidation is ignored.
     */
    private final ResourceObserver resourceObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {

        @Override
        public void onInvalidated() {
        }

        @Override
        public void onChanged() {
            updateReadIcon();
        }

    };

    /**
     * Flips the new state locally and updates the icon, then sends mark code 1 when the message is
     * now new and 2 when it is now read, for the header's id.
     */
    private final class ReadToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Flurry.logMessageChangeReadStatus();
            headerInfo.setNew(!headerInfo.isNew());
            updateReadIcon();


            final AccessibilityAction markAction = new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder holder) throws AccessibilityException {
                    if (headerInfo.isNew()) {

                        com.flurry.android.g.f("Message_Action_Uread");

                        dataManager.markMail(holder, 1, new String[]{headerInfo.getId()});
                    } else {

                        com.flurry.android.g.f("Message_Action_Read");

                        dataManager.markMail(holder, 2, new String[]{headerInfo.getId()});
                    }
                }
            };

            accessor.access(markAction, new AccessCallBack() {
                @Override
                public boolean onCancelled() {
                    return false;
                }

                @Override
                public void onAccessed() {
                    accessor.access(markAction, this);
                }

                @Override
                public void onAccessDenied() {
                }
            });
        }
    }

    private void updateReadIcon() {
        readIcon.setImageResource(headerInfo.isNew() ?
                R.drawable.ic_read_screen_unread :
                R.drawable.ic_read_screen_read);
    }

    /**
     * Reply-to-sender from either menu sends a reply intent with reply_all false. Reply-to-all
     * adds reply_all true and the previous folder. Forward from either menu uses the forward
     * action. Any other item leaves the intent without an action. The new-mail parameters always
     * carry the header id and the loaded content.
     */
    private void handleReplyAction(ActionListDialog.ActionItem item) {
        Intent intent = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        if (item == ReplyAllActions.REPLY_ALL_TO_SENDER || item == ReplayActions.REPLY_ALL_TO_SENDER) {
            Flurry.logMessageReplyAll();
            intent.setAction(getString(R.string.action_reply));
            intent.putExtra("reply_all", false);
        } else if (item == ReplyAllActions.REPLY_ALL_TO_ALL) {
            Flurry.logMessageReply();
            intent.setAction(getString(R.string.action_reply));
            intent.putExtra("reply_all", true);
            intent.putExtra("previous_folder", headerInfo.getFolderId());
        } else if (item == ReplyAllActions.ACTION_MOVE_FORVARD || item == ReplayActions.ACTION_MOVE_FORVARD) {
            Flurry.logMessageForward();
            intent.setAction(getString(R.string.action_forward));
        }

        intent.putExtra("extra_new_mail_params",
                new NewMailParameters.Builder().setMessageId(headerInfo.getId()).setContent(messageContent).build());

        startActivity(intent);
    }

    /**
     * Two-item menu used when the message has fewer than two recipients; its entries share label
     * and tag resources with the matching ReplyAllActions items.
     */
    public enum ReplayActions implements ActionListDialog.ActionItem {
        REPLY_ALL_TO_SENDER(R.string.mailbox_reply_all_to_sender, R.string.tag_reply_to_sender),
        ACTION_MOVE_FORVARD(R.string.mailbox_mailmessage_action_move_forvard, R.string.tag_forward);

        int titleRes;
        int tagRes;

        ReplayActions(int titleRes, int tagRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(titleRes);
        }

        @Override
        public String getTagValue(Context context) {
            return context.getResources().getString(tagRes);
        }
    }

    /**
     * Three-item menu that adds reply-to-all, used when to and cc together hold two or more
     * addresses.
     */
    public enum ReplyAllActions implements ActionListDialog.ActionItem {
        REPLY_ALL_TO_SENDER(R.string.mailbox_reply_all_to_sender, R.string.tag_reply_to_sender),
        REPLY_ALL_TO_ALL(R.string.mailbox_reply_all_to_all, R.string.tag_reply_to_all),
        ACTION_MOVE_FORVARD(R.string.mailbox_mailmessage_action_move_forvard, R.string.tag_forward);

        int titleRes;
        int tagRes;

        ReplyAllActions(int titleRes, int tagRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(titleRes);
        }

        @Override
        public String getTagValue(Context context) {
            return context.getResources().getString(tagRes);
        }
    }

    /**
     * Acts only after content has loaded. It counts the parsed to and cc addresses: one to and one
     * cc make 2 and get the three-item menu, while a single to with no cc makes 1 and gets the
     * two-item menu.
     */
    private final class ReplyClickListener implements View.OnClickListener {

        private static final String TAG_FORWARD_REPLY = "Forward/Reply";

        @Override
        public void onClick(View v) {
            if (messageContent != null) {
                DialogFragment createDialog;
                if (AddressParser.parse(messageContent.getTo()).length + AddressParser.parse(messageContent.getCC()).length >= 2) {
                    createDialog = ActionListDialog.newInstance(
                            R.string.select_action, ReplyAllActions.values());
                } else {
                    createDialog = ActionListDialog.newInstance(
                            R.string.select_action, ReplayActions.values());
                }
                createDialog.setTargetFragment(MailViewFragment.this, REQUEST_REPLY_ACTION);
                createDialog.showAllowingStateLoss(getFragmentManager(), TAG_FORWARD_REPLY);
            }
        }
    }

    private void showMoveTrashDialog() {

        // Folder id 500002 gets the move-from-trash dialog and its request code; every other
        // folder gets the move-to-trash confirmation.
        if (headerInfo.getFolderId() != 500002L) {
            BaseSwitchableDialog isDlg = MoveTrashConfirmDialog.newInstance(messageId);
            isDlg.setTargetFragment(MailViewFragment.this, REQUEST_MOVE_TRASH);
            isDlg.showAllowingStateLoss(getFragmentManager(), "MoveTrash");
        } else {
            BaseSwitchableDialog isDlg = MoveFromTrashDialog.newInstance(messageId);
            isDlg.setTargetFragment(MailViewFragment.this, REQUEST_MOVE_FROM_TRASH);
            isDlg.showAllowingStateLoss(getFragmentManager(), "MoveFromTrash");
        }
    }

    private final class SpamClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showMarkSpamDialog();
        }
    }

    private final class NoSpamClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showMarkNoSpamDialog();
        }
    }

    private final class MoveTrashClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showMoveTrashDialog();
        }
    }

    private final class MoveToFolderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The dialog receives the current folder id and messageId; its result returns as
            // REQUEST_MOVE_TO_FOLDER.
            DialogFragment folderSelectDialog = FolderSelectionDialog.newInstance(
                    R.string.mailbox_mailmessage_action_move_to_folder, headerInfo.getFolderId(), messageId);

            folderSelectDialog.setTargetFragment(MailViewFragment.this, REQUEST_MOVE_TO_FOLDER);
            folderSelectDialog.showAllowingStateLoss(getFragmentManager(), "FOLDER_SELECTION_DIALOG");
        }
    }

    /**
     * Required by the listener registered in onCreate; no preference change affects this view.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Handles every link by returning true, so the WebView never navigates itself. A sentmsg link
     * with mailto=mailto%3a opens compose with the text after %3a as the only recipient. A
     * link-check URL on the base host, over http or https, is replaced by its decoded url query
     * parameter. Any other URL, or the one taken from the link check, opens with ACTION_VIEW.
     * Exceptions, such as no matching activity, are ignored.
     */
    private class MailWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, java.lang.String url) {
            String baseHost = getString(R.string.webview_base_host);
            String baseUrl = "http://" + baseHost;

            try {
                Matcher m = Pattern.compile(baseUrl + "/cgi-bin/sentmsg\\?mailto=mailto%3a(.*?)$").matcher(url);
                if (m.matches()) {
                    final String email = m.group(1);
                    final Intent intent = new Intent(getString(R.string.action_filled))
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("extra_new_mail_params",
                            new NewMailParameters.Builder().setRecipients(new String[]{email}).build());
                    startActivity(intent);
                } else {
                    if (url.startsWith(baseUrl + "/cgi-bin/link?check=1")
                            || url.startsWith("https://" + baseHost + "/cgi-bin/link?check=1")) {

                        // Uri.getQueryParameter returns the decoded value; when the parameter is
                        // absent, the link-check URL itself is opened.
                        final String decodedUrl = Uri.parse(url).getQueryParameter("url");
                        if (decodedUrl != null) {
                            url = decodedUrl;
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                }
            } catch (Exception we) {
            }
            return true;
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The gallery position is mapped to an attachment through the adapter built in
            // bindAttachments.
            Attach attach = (Attach) attachAdapter.getAttachment(position);
            openAttach(attach);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the last tapped attachment so a save-as result that arrives after recreation can
        // still download it.
        outState.putSerializable(SELECTED_ATTACH_KEY, selectedAttach);
    }

}
