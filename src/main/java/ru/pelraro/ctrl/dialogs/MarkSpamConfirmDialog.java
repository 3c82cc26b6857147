/*
 * Confirmation dialog for marking messages as spam. Its arguments are built by createArguments
 * from a key string, a long, the title and message resources and the mail ids. On confirmation,
 * performAction starts MarkSpamProgressDialog with the same ids. shouldShowDialog follows the
 * user's mark-spam confirmation setting.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.FlurryEvent;

public class MarkSpamConfirmDialog extends BaseSwitchableDialog
{
    public static final String MARK_SPAM_TAG = "MarkSpam";

    public static MarkSpamConfirmDialog newInstance(String... ids)
	{
		MarkSpamConfirmDialog instance = new MarkSpamConfirmDialog();
		instance.setArguments(//
                createArguments("dialog_mark_spam", -1L, R.string.mapp_mark_spam_dialog_title, R.string.mapp_mark_spam_confirm, ids));
		return instance;
	}

	public static MarkSpamConfirmDialog newInstance(FlurryEvent flurryEvent, String... ids)
	{
		// Reuses the bundle from the plain factory and adds the event under "flurry".
		MarkSpamConfirmDialog instance = newInstance(ids);
		Bundle args = instance.getArguments();
		args.putSerializable("flurry", flurryEvent);
		instance.setArguments(args);
		return instance;
	}

    @Override
    protected void performAction() {
        // The ids are read back from the "mailIds" argument.
        DialogFragment progressDialog = MarkSpamProgressDialog.newInstance(getArguments().getStringArray("mailIds"));
        // The progress dialog reports to this dialog's own target fragment, with request code 156.
        progressDialog.setTargetFragment(getTargetFragment(), 156);
        progressDialog.show(getFragmentManager());
    }

    @Override
    boolean shouldShowDialog() {
        return BaseSettingsActivity.isMarkSpamConfirmationEnabled(getSupportActivity());
    }
}
