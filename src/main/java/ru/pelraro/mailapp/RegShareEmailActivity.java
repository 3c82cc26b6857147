/*
 * Shows a layout chosen by the caller through EXTRA_CONTENT_VIEW, or
 * reg_share_email_chooser_activity by default.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

public class RegShareEmailActivity extends BaseMailActivity {

    public static final String EXTRA_CONTENT_VIEW = "extra_content_view";
    /**
     * Not read in this class.
     */
    public static final String EXTRA_MSG_TYPE = "msg_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int contentViewLayoutRes = getIntent().getIntExtra(EXTRA_CONTENT_VIEW, R.layout.reg_share_email_chooser_activity);
        setContentView(contentViewLayoutRes);
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // Cancelled folder access closes this screen.
        finish();
    }

}
