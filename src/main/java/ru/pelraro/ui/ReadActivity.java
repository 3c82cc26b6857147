/*
 * Shows one message in a MailViewFragment built from the launching intent. When opened from a push
 * notification, it logs which push action was used, cancels the notification and switches the data
 * manager to the push's account and folder. Leaving by back or by cancelled folder access then
 * brings up SlideStackActivity. Contact info requested from the message view is shown in its
 * place, on the back stack.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import net.hockeyapp.android.b_2;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.Flurry;

@Log.LogConfig(level = Log.Level.D, tag = "ReadActivity")
public class ReadActivity extends BaseMailActivity implements ContactInfoListener {

    private static final Log log = Log.forClass(ReadActivity.class);

    private MailViewFragment mailFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPushOpen();
        b_2.a(this, ((MailApplication) getApplicationContext()).getCrashManager());
        setContentView(R.layout.fragment_container);
        // The push account and folder are switched before the message fragment is created.
        handlePushIntent(getIntent());
        mailFragment = MailViewFragment.newInstance(getIntent());
        addFragment(R.id.fragment_container, mailFragment);
    }

    private void trackPushOpen() {

        if (getIntent() != null) {
            Intent intent = getIntent();
            if (getString(R.string.action_show_push_message).equals(intent.getAction())) {
                Flurry.logPushSingle();
            } else if (getString(R.string.action_show_push_message_in_folder).equals(intent.getAction())) {
                Flurry.logPushMultiple();
            }
        }
    }

    @Override
    public void onContactInfoUpdated(ContactInfoFragment.ContactInfo contactInfo) {
        // The message view is hidden, not removed, so back shows it again unchanged.
        switchFragment(R.id.fragment_container, mailFragment, ContactInfoFragment.newInstance(contactInfo));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opened from a push, back also brings up the main screen: CLEAR_TOP reuses an existing
        // SlideStackActivity in the task and drops the activities above it.
        if (isPushMessageIntent(getIntent())) {
            Intent homeIntent = new Intent(this, SlideStackActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(homeIntent);
        }
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // The current folder is set to id 0 before the screen closes, whether or not the push path
        // below runs.
        getDataManager().setFolderId(0L);

        if (isPushMessageIntent(getIntent())) {
            Intent homeIntent = new Intent(this, SlideStackActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(homeIntent);
        }
        ReadActivity.this.finish();
    }
}
