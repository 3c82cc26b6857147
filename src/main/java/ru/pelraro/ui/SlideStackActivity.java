/*
 * Main mailbox screen built on a stack of slidable pages. Page 0 is the message list and page 1
 * the folder list, and both are fetched from the SlidePagerAdapter by position. Back, the menu
 * key, folder selection and edit mode move the stack by rewinding it or dismissing its top view. A
 * PageSlideListener reacts to scrolling and selection by hiding quick actions, logging which list
 * is viewed and toggling Adman content in the folder list. The resumed flag limits refresh to when
 * the activity is in the foreground.
 */
package ru.pelraro.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.ctrl.dialogs.GplusRateDialog;
import ru.pelraro.ctrl.dialogs.RateAppDialog;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.promo.MyComRegisterPromoDialog;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.tutorial.EditModeTutorial;
import ru.pelraro.fragments.view.SlidePagerAdapter;
import ru.pelraro.fragments.view.SlideStackView;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.Flurry;

@Log.LogConfig(level = Log.Level.D, tag = "SlideStackActivity")
public class SlideStackActivity extends BaseMailActivity
        implements MyComRegisterPromoDialog.PromoListener, AccountSwitchListener, Refreshable, FolderSelectionListener, MailMessageListener, EditModeListener {

    private static final Log LOG = Log.forClass(SlideStackActivity.class);
    static final String EXTRA_ACCOUNT = "extra_account";

    private static final String TAG_RATE_THE_APP = "RateTheApp";

    private static final int PAGE_INDEX_FIRST = 0;
    private static final int PAGE_INDEX_SECOND = 1;

    private static final String TAG_REGISTER_PROMO_DIALOG = "mycom_register_promo_dialog";

    private SlideStackView slideStackView;
    private SlidePagerAdapter pagerAdapter;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on a fresh start, so recreation does not log the startup events again or show
        // the rating and promo dialogs a second time.
        if (savedInstanceState == null) {
            Flurry.logAttachOpenExternal(BaseSettingsActivity.getAttachOpenSetting(getApplicationContext()));
            Flurry.logAccountsConnected(getDataManager().getAccounts().size());
            new GplusRateDialog().showAllowingStateLoss(getSupportFragmentManager(), "rate_the_google");
            RateAppDialog.newInstance().show(getSupportFragmentManager(), TAG_RATE_THE_APP);
            MyComRegisterPromoDialog.newInstance(isPushMessageIntent(getIntent())).showAllowingStateLoss(getSupportFragmentManager(), TAG_REGISTER_PROMO_DIALOG);
        }
        setContentView(R.layout.slide_stack);
        slideStackView = (SlideStackView) findViewById(R.id.slideStackView1);
        pagerAdapter = new SlidePagerAdapter(this, getSupportFragmentManager());
        slideStackView.setAdapter(pagerAdapter);
        slideStackView.setPageListener(new PageSlideListener());

        AnalyticsManager.setupCrashReporting(this);

        // The launching intent is handled here and later intents in onNewIntent, so both go
        // through handlePushIntent.
        handlePushIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // resumed is set before refresh, which does nothing unless it is true.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushIntent(intent);
    }

    @Override
    public void onMessageOpened(MailMessage selectedMail) {
        openMessage(selectedMail);
    }

    @Override
    public void onFolderOpened(MailBoxFolder folder) {
        // Opening a folder first returns the stack to the message list, then switches the data
        // manager to that folder.
        collapseOpenPage();
        getDataManager().setFolderId(folder.getId());
    }

    @Override
    public void refresh() {
        if (resumed) {
            // The first page's action bar enters edit mode only when the folder page reports Adman
            // sections.
            boolean editMode = hasAdmanSections();
            refreshFirstPage(editMode);
        }
    }

    private void refreshFirstPage(boolean editMode) {
        // Skipped until the stack has child views; the cast requires page 0 to hold a
        // MailboxListFragment.
        if (slideStackView != null && slideStackView.getChildCount() > 0) {
            MailboxListFragment fragment = (MailboxListFragment) pagerAdapter.instantiateItem(slideStackView, PAGE_INDEX_FIRST);
            fragment.updateActionBarEditMode(editMode);
        }
    }

    private boolean hasAdmanSections() {
        // Returns false while the stack has no child views; the cast requires page 1 to hold a
        // FoldersFragment.
        if (slideStackView != null && slideStackView.getChildCount() > 0) {
            FoldersFragment fragment = (FoldersFragment) pagerAdapter.instantiateItem(slideStackView, PAGE_INDEX_SECOND);
            return fragment.hasAdmanSections();
        }
        return false;
    }

    private void collapseOpenPage() {
        if (slideStackView.getSelectedPosition() == PAGE_INDEX_SECOND || slideStackView.getSelectedPosition() == 2) {
            slideStackView.rewind(true);
        }
    }

    @Override
    public void switchAccount(VirtualAccount<?> account) {
        account.switchVirtualAccount(getDataManager());
    }

    @Override
    public void onBackPressed() {
        // The current page may consume Back itself. Otherwise any page above the first is rewound,
        // and only on the first page does Back close the activity as usual.
        Object fragment = pagerAdapter.instantiateItem(slideStackView, slideStackView.getSelectedPosition());
        if (!(fragment instanceof BackHandler) || !((BackHandler) fragment).isBackConsumed()) {
            if (slideStackView.getSelectedPosition() > PAGE_INDEX_FIRST) {
                slideStackView.rewind(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            onMenuPressed();
            // Returning false after toggling leaves the menu key event reported as unhandled.
            result = false;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the adapter drops the view's reference to it when the activity is destroyed.
        slideStackView.setAdapter(null);
        pagerAdapter = null;
    }

    @Override
    public void onMenuPressed() {
        toggleSlideStack();
    }

    private void toggleSlideStack() {
        // From page 0 the top view is dismissed to reveal the folder page, and that page's Adman
        // content is refreshed. A selected position of 1 causes a rewind.
        if (slideStackView.getSelectedPosition() == PAGE_INDEX_FIRST) {
            slideStackView.dismissTopView(true);
            Flurry.logFolderListView();

            ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, PAGE_INDEX_SECOND)).refreshAdman();
        }
        if (slideStackView.getSelectedPosition() == PAGE_INDEX_SECOND) {
            slideStackView.rewind(true);
        }
    }

    @Override
    public void sendFeedback() {
        startActivity(new Intent(getString(R.string.action_feedback)).addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs which list is visible each time the activity starts, matching the logging done when
        // a page is selected.
        if (slideStackView.getSelectedPosition() == PAGE_INDEX_FIRST) {
            Flurry.logMessageListView();
        } else if (slideStackView.getSelectedPosition() == PAGE_INDEX_SECOND) {
            Flurry.logFolderListView();
        }
    }

    private final class PageSlideListener implements ru.pelraro.view.slide.SlideStackView.PageListener {

        /**
         * Set once quick actions have been hidden during a drag of the first page, so
         * hideQuickActions runs once per drag rather than on every scroll callback. It is reset
         * when the first page settles back at offset 0.
         */
        private boolean pageFocused;

        @Override
        public void onPageScrolled(int position, float positionOffset) {
            if (position == PAGE_INDEX_FIRST && positionOffset > 0 && !pageFocused) {
                MailsAbstractFragment mailsAbstractFragment = (MailsAbstractFragment) pagerAdapter.instantiateItem(
                        slideStackView,
                        position);
                mailsAbstractFragment.hideQuickActions();
                pageFocused = true;
            } else if (position == PAGE_INDEX_FIRST && positionOffset == 0) {
                pageFocused = false;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Adman content in the folder list is shown only while the folder page is selected and
            // hidden again on returning to the message list.
            if (position == PAGE_INDEX_SECOND) {
                Flurry.logFolderListView();
                ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, PAGE_INDEX_SECOND)).setAdmanVisible(true);
            } else if (position == PAGE_INDEX_FIRST) {
                Flurry.logMessageListView();
                ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, PAGE_INDEX_SECOND)).setAdmanVisible(false);
            }
        }

    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // Cancelling a folder whose id is not 0 switches to folder 0; cancelling folder 0 itself
        // moves on to the next account.
        if (folder.getId() != 0) {
            getDataManager().setFolderId(0L);
        } else {
            switchToNextAccount();
        }
    }

    private void switchToNextAccount() {
        // The cast requires the data manager to be a DefaultDataManagerImpl. Pending requests are
        // cancelled before the account changes, and with no next account the activity finishes.
        MailboxProfile nextAccount = ((DefaultDataManagerImpl) getDataManager()).getNextMailboxProfile();
        if (nextAccount != null) {
            RequestArbitor.getInstance().cancel();
            getDataManager().setAccount(nextAccount);
        } else {
            finish();
        }
    }

    @Override
    public void openEditMode() {
        // Rewinds one page per pass until the first page is selected, which relies on rewind
        // updating the selected position at once.
        while (slideStackView.getSelectedPosition() != PAGE_INDEX_FIRST) {
            slideStackView.rewind(true);
        }

        startActivity(new Intent(this, EditModeTutorial.class));
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onSignUp() {
        Bundle args = new Bundle();
        args.putString("EMAIL_SERVICE_TYPE", "LOGIN_TO_MYCOM_DOMAIN");
        args.putBoolean("REGISTER_NEW_MYCOM_ACCOUNT", true);
        // Asks AccountManager to start adding an account of this app's type, with registration
        // flags in the options bundle. No callback or handler is passed.
        AccountManager.get(this).addAccount("com.my.mail", "ru.pelraro", null, args, this, null, null);
    }
}
