/*
 * Builds a reply to message on top of BaseNewMailFragment. The subject gets a "Re: " prefix, and
 * the body puts the default body above a one-line quote header and the original plain text. The
 * cursor starts at the top of the body. The "reply_all" boolean from the hosting activity's intent
 * decides both the To string (reply-all list or the reply-to address) and the CC string.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatHelper;

public class ReplyFragment extends BaseNewMailFragment {

	/**
	 * Intent extra read by setupAccountSpinner and onAccountChanged; it defaults to false when
	 * absent.
	 */
	public static final String REPLY_ALL_EXTRA = "reply_all";

    public static final String PREVIOUS_FOLDER_EXTRA = "previous_folder";

	public static ReplyFragment newInstance(NewMailParameters params) {
		ReplyFragment replyFragment = new ReplyFragment();
		replyFragment.setArguments(createArguments(params));
		return replyFragment;
	}

	@Override
	protected void setupAttachments() {
		// Focus goes to the body with the cursor at offset 0, which is before the quoted header
		// that normalizeBody puts after the default body.
		bodyView.requestFocus();
		bodyView.setSelection(0);
	}


    @Override
    protected void setSubject(String subject) {
        super.setSubject(normalizeSubject(subject));
    }

	@Override
	protected String normalizeSubject(String subject) {
        // For example, "Meeting" becomes "Re: Meeting", and a null or empty subject becomes "Re: "
        // plus the empty-subject string.
        return  TextUtils.isEmpty(subject) ? "Re: " + getString(R.string.mailbox_mailmessage_empty_subject)
                : "Re: " + subject;
    }

    @Override
    protected void createAttachment(String textMessage) {
        bodyView.setText(normalizeBody(textMessage), TextView.BufferType.SPANNABLE);
    }

    @Override
	protected String normalizeBody(String textMessage) {
		// textMessage is not used. The body is the default body, two empty lines, the reply
		// header, one empty line, and then the original plain body.
		return getDefaultBody() + "\n\n\n" + buildReplyHeader() + "\n\n" + message.getBodyPlain();
	}

	private String buildReplyHeader() {
		// This produces one line: formatted date, space, sender symbol, space, full sender, then a
		// colon.
		return DateFormatHelper.formatEmailDate(message.getFullDate()) + " "
				+ getString(R.string.reply_header_sender_symbol) + " " + message.getFromFull() + ":";
	}

	@Override
	protected String setupAccountSpinner() {
		final Intent intent = getActivity().getIntent();
		final boolean showCc = intent.getBooleanExtra(REPLY_ALL_EXTRA, false);
		String toAddress;
		// Both the reply_all extra and message.canReplyAll() must be true. Inside this branch
		// showCc is already true, so the ternary always yields mReplyAllTo.
		if (message.canReplyAll() && showCc) {
            toAddress = showCc ? message.mReplyAllTo  : "";
        } else {
            // The reply-to address is registered as ignored in addressAdapter only when the
            // adapter exists, and To becomes that single address.
            if (addressAdapter != null) {
                addressAdapter.addIgnoredEmail(message.getReplyTo());
            }
			toAddress = message.getReplyTo();
        }
		return toAddress;
	}

	@Override
	protected String onAccountChanged() {
		final Intent intent = getActivity().getIntent();
		final boolean showCc = intent.getBooleanExtra(REPLY_ALL_EXTRA, false);
		// This checks only the extra, not canReplyAll, so with the extra set and canReplyAll
		// false, To is the reply-to address while CC is still mReplyAllCC.
		return showCc ? message.mReplyAllCC : "";
	}

	@Override
	protected SendMailParameters.Builder newSendParameters() {
        // messageId identifies the message being replied to in the send parameters.
        return new ReplySendMailParameters.Builder().setSendingModeMessageId(messageId);
	}

    @Override
    protected String replaceSignatureAtEnd(String signatureTemplate, String signature, String body) {
        return replaceSignatureLine(signatureTemplate, signature, body);
    }
}
