/*
 * Opens the compose screen for the intent's action. createFragment compares the action with the
 * action strings in resources and builds the matching mail fragment, passing it the
 * NewMailParameters from the extra when the fragment takes them. Any other action goes to the
 * share processor, whose parameters fill a restored mail. The fragment is added only on first
 * creation. The back key goes to the fragment first.
 */
package ru.pelraro.ui.writemail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.DraftMailFragment;
import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.mailbox.newmail.ForwardFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.fragments.mailbox.newmail.RestoredMailFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.intent.ShareProcessorFactory;
import ru.pelraro.ui.BackHandler;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The compose screen. The intent action picks the form: new mail, reply, forward, draft, a mail
 * filled from parameters ("extra_new_mail_params"), feedback; anything else (SEND, SEND_MULTIPLE,
 * SENDTO, VIEW mailto:) is shared content, turned into parameters by the share processor.
 */
public class FilledMailActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // After a restore the fragment manager has already put the fragment back, so adding it
        // again would stack a second one.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, createFragment(getIntent()));
        }
    }

    private Fragment createFragment(Intent intent) {
        final String action = intent.getAction();
        // Read for every action and null when absent; passed on unchanged to the fragments that
        // take parameters.
        final NewMailParameters params = (NewMailParameters) intent.getSerializableExtra("extra_new_mail_params");
        // The resource string is the receiver of equals, so a null action matches nothing and
        // falls through to the share processor.
        if (getString(R.string.action_new_mail).equals(action)) {
            return new NewMailFragment();
        } else if (getString(R.string.action_reply).equals(action)) {
            return ReplyFragment.newInstance(params);
        } else if (getString(R.string.action_forward).equals(action)) {
            return ForwardFragment.newInstance(params);
        } else if (getString(R.string.action_draft).equals(action)) {
            return DraftMailFragment.newInstance(params);
        } else if (getString(R.string.action_filled).equals(action)) {
            return RestoredMailFragment.newInstance(params);
        } else if (getString(R.string.action_feedback).equals(action)) {
            // Feedback ignores any parameters in the intent.
            return FeedbackFragment.newInstance();
        }
        // Reached for every action not matched above, including a null action.
        return RestoredMailFragment.newInstance(ShareProcessorFactory.createProcessor(this).process(intent));
    }

    /**
     * Whether the reply was started from the sent folder (500000), so the user's own message is
     * answered to its recipients.
     */
    public boolean refresh() {
        // A missing extra reads as -1, which gives false.
        return getIntent().getLongExtra(ReplyFragment.PREVIOUS_FOLDER_EXTRA, -1) == 500000L;
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The activity's own back handling runs only when the fragment does not handle back or
        // reports that it did not consume it.
        if (!(fragment instanceof BackHandler) || !((BackHandler) fragment).isBackConsumed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // Closes the compose screen when access to the folder is cancelled.
        finish();
    }
}
