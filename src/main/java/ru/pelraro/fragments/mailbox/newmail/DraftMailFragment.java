/*
 * Editing a saved draft. It reuses the base fragment's loading and filling, and also loads the
 * draft's attachments into the editor. The body is shown as stored, with no default text appended.
 * Send and draft parameters are tied to the loaded message's id.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import ru.pelraro.mailbox.content.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.MiscUtils;

public class DraftMailFragment extends BaseNewMailFragment {

    public static DraftMailFragment newInstance(NewMailParameters parameters) {
        final DraftMailFragment fragment = new DraftMailFragment();
        fragment.setArguments(createArguments(parameters));
        return fragment;
    }

    @Override
    public boolean isDraftEmpty() {
        // While offline, or before the message has loaded, the draft is never reported as empty.
        if (MiscUtils.isNetworkAvailable(getActivity()) && message != null) {
            return super.isDraftEmpty();
        } else {
            return false;
        }
    }

    @Override
    protected void createAttachment(String text) {
        if (bodyPlain != null && bodyPlain.startsWith("--\n")) {
            // if signature comes first, put some margin before
            this.bodyPlain = "\n\n" + bodyPlain;
        }
        bodyView.setText(new SpannableStringBuilder(bodyPlain != null ? bodyPlain : ""), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void updateAttachmentsVisibility() {
        super.updateAttachmentsVisibility();
        // Attachments are loaded whenever the derived fields are recomputed, so the editor
        // reflects the draft.
        setupTopBar();
    }

    @Override
    protected SendMailParameters.Builder newSendParameters() {
        return new DraftSendMailParameters.Builder().setSendingModeMessageId(message.getId());
    }

    @Override
    protected SendMailParameters.Builder newDraftParameters() {
        return super.newDraftParameters().setSendingModeMessageId(message.getId());
    }

    @Override
    protected String buildSignature(String text) {
        // Returns the text as is. Nothing is appended for display or for isDraftEmpty.
        return text;
    }

    @Override
    protected void updateAttachmentsUi() {
        super.updateAttachmentsUi();
        // The spinner stays enabled only while no attachment has been added in this session.
        actionBar.setSpinnerEnabled(attachmentsEditor.getAddedEntries().size() == 0);
    }
}
