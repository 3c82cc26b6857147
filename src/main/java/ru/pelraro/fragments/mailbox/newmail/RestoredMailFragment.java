/*
 * Rebuilds a compose screen from a NewMailParameters object stored in the fragment arguments.
 * updateAttachmentsVisibility copies recipients, body, subject and attachments from that object
 * into the base fields. The parsed address arrays then feed the To and CC strings and the initial
 * focus, and setupHeader adds the stored attachments after the base header is set up.
 * requestAccountSync is replaced by a direct setupHeader call.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.util.ArrayList;

import android.text.TextUtils;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;

public class RestoredMailFragment extends BaseNewMailFragment {

	/**
	 * Filled from the arguments in updateAttachmentsVisibility and handed to attachmentsEditor in
	 * setupHeader.
	 */
	private ArrayList<MailAttacheEntry> attachments;

	public static RestoredMailFragment newInstance(NewMailParameters params) {
		RestoredMailFragment newMailFragment = new RestoredMailFragment();
		newMailFragment.setArguments(createArguments(params));
		return newMailFragment;
	}

	
	@Override
	protected void requestAccountSync() {
		// Instead of requesting a sync, the header is set up immediately.
		setupHeader();
	}
	
	/**
	 * The recipients are joined with a comma after each one, so {"a@x", "b@y"} becomes "a@x,b@y,",
	 * and that string is parsed in one call. A null or empty array returns null, not an empty
	 * array.
	 */
	private MailAddress[] parseAddresses(String[] recipients) {
		MailAddress[] newRecipients = null;
		if (recipients != null && recipients.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder();
			for (String current : recipients) {
				stringBuilder.append(current).append(",");
			}
			newRecipients = AddressParser.parse(stringBuilder);
		}
		return newRecipients;
	}

    @Override
    protected void updateAttachmentsVisibility() {
        // The arguments must hold a NewMailParameters under "extra_new_mail_params"; this cast and
        // the reads below assume it is present.
        NewMailParameters newMailParameters = (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
        toRecipients = parseAddresses(newMailParameters.getRecipients());
        ccRecipients = parseAddresses(newMailParameters.getCc());
        bccRecipients = parseAddresses(newMailParameters.getBcc());
        attachments = newMailParameters.getAttachments();
        bodyPlain = (String) newMailParameters.getBody();
        subject = (String) newMailParameters.getSubject();
    }

	@Override
	protected void setupHeader() {
		super.setupHeader();
		// Attachments are added only after the base header setup has run.
		attachmentsEditor.addEntries(attachments);
	}

	@Override
	protected void setupAttachments() {
		// When recipients were restored, focus skips to the subject; otherwise it starts in
		// toView.
		if (toRecipients != null && toRecipients.length > 0) {
			subjectView.requestFocus();
		} else {
			toView.requestFocus();
		}
	}

	@Override
	protected String setupAccountSpinner() {
		// Addresses are joined with ", ", and null gives an empty string.
		return toRecipients == null ? "" : TextUtils.join(", ", toRecipients);
	}

	@Override
	protected String onAccountChanged() {
		return ccRecipients == null ? "" : TextUtils.join(", ", ccRecipients);
	}
}
