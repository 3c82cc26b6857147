/*
 * Builds a forward of an existing message on top of BaseNewMailFragment. It prefixes the subject
 * with "Fwd: " and starts with empty To and CC strings. The body is the default body followed by a
 * header and the original plain text. The send builder is tagged with messageId, and the top bar
 * and spinner are refreshed whenever attachments change. newInstance attaches the createArguments
 * bundle before the fragment is used.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatHelper;

public class ForwardFragment extends BaseNewMailFragment {

	public static ForwardFragment newInstance(NewMailParameters params) {
		ForwardFragment forwardFragment = new ForwardFragment();
		forwardFragment.setArguments(createArguments(params));
		return forwardFragment;
	}

    @Override
    protected void setSubject(String subject) {
        // The subject is normalized before the base class stores it, so "Hello" becomes "Fwd:
        // Hello", and a null or empty subject becomes "Fwd: " plus the empty-subject string.
        super.setSubject(normalizeSubject(subject));
    }

    @Override
	protected void setupAttachments() {
		// Starts with focus in toView rather than the body.
		toView.requestFocus();
	}

	@Override
	protected String normalizeSubject(String subject) {
		return TextUtils.isEmpty(subject) ? "Fwd: " + getString(R.string.mailbox_mailmessage_empty_subject) : "Fwd: " + subject;
	}

    @Override
    protected void createAttachment(String textMessage) {
        bodyView.setText(normalizeBody(textMessage), TextView.BufferType.SPANNABLE);
    }

    @Override
	protected String normalizeBody(String textMessage) {
		// textMessage is not used. The result is the default body, two empty lines, the forward
		// header, two empty lines, and then the original plain body.
		return getDefaultBody() + "\n\n\n" + buildForwardHeader() + "\n\n\n" + message.getBodyPlain();
	}

	/**
	 * The header starts with a fixed marker line. From, To and CC lines are added only when that
	 * field is non-null and non-empty. Date and Subject lines are always added, and the Subject
	 * line has no trailing newline.
	 */
	private String buildForwardHeader() {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("-------- Forwarded message --------").append("\n");

		if (message.getFromFull() != null && !message.getFromFull().equals("")) {
			stringBuilder.append(getString(R.string.mailbox_from)).append(" ").append(message.getFromFull()).append("\n");
		}

		if (message.getTo() != null && !message.getTo().equals(""))
			stringBuilder.append(getString(R.string.mailbox_to)).append(" ").append(message.getTo()).append("\n");

		if (message.getCC() != null && !message.getCC().equals(""))
			stringBuilder.append(getString(R.string.mailbox_cc_hint)).append(" ").append(message.getCC()).append("\n");

		stringBuilder.append(getString(R.string.forward_header_date_symbol)).append(" ")
				.append(DateFormatHelper.formatEmailDate(message.getFullDate())).append("\n")
				.append(getString(R.string.forward_header_subject_symbol)).append(" ")
				.append(message.getSubject());

		return stringBuilder.toString();
	}

    @Override
    protected void updateAttachmentsVisibility() {
        super.updateAttachmentsVisibility();
        // After the base visibility update, the top bar is rebuilt so it matches the new
        // attachment state.
        setupTopBar();
    }

    @Override
    protected String setupAccountSpinner() {
        // A forward starts with no To addresses.
        return "";
    }

    @Override
    protected String onAccountChanged() {
        // A forward starts with no CC addresses.
        return "";
    }

    @Override
    protected SendMailParameters.Builder newSendParameters() {
        // messageId identifies the message being forwarded to the send parameters.
        return new ForwardSendMailParameters.Builder().setSendingModeMessageId(messageId);
    }

    @Override
    protected void updateAttachmentsUi() {
        super.updateAttachmentsUi();
        // The spinner stays enabled only while no attachment entries are added; adding the first
        // entry disables it.
        actionBar.setSpinnerEnabled(attachmentsEditor.getAddedEntries().size() == 0);
    }

    @Override
    protected String replaceSignatureAtEnd(String signatureTemplate, String signature, String body) {
        // normalizeBody ends the body with the forwarded text rather than the default body, so the
        // signature is replaced by line instead of at the end.
        return replaceSignatureLine(signatureTemplate, signature, body);
    }
}
