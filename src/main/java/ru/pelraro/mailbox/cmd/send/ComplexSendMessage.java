/*
 * Composes a message send from child server commands, each queued with addCommand and reporting
 * back through onDone. By default, new attachments are uploaded first, and the send step follows
 * unless the upload hit a fatal status. sendPlain instead loads the message's parameters, syncs
 * its attachments and then sends. A fatal status (error or connection timeout) in a step cancels
 * the whole command, and onDone reports success or failure to the caller's progress handler.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.pelraro.AppPreferences;
import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsRemover;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.MailParamsCommand;
import ru.pelraro.mailbox.cmd.server.SendMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.util.AnalyticsManager;

@Log.LogConfig(tag = "ComplexSendMessage", level = Log.Level.D)
public class ComplexSendMessage extends ServerCommand {

    protected static final Log log = Log.forClass(ComplexSendMessage.class);

    protected SendMailParameters params;

    protected Dao<MailMessage, Integer> messageDao;

    protected String resultMessage;

    /**
     * params and messageDao are assigned before prepareSend because that call is overridable and
     * the subclass versions read params.
     */
    public ComplexSendMessage(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext);
        this.params = params;
        messageDao = MailContentProvider.getMailsDao(mContext);
        // Child commands are queued inside the constructor, so the path is fixed by the attachment
        // state at construction time.
        prepareSend();
    }

    protected void prepareSend() {
        sendWithAttachments();
    }

    protected void sendPlain() {
        addCommand(new SendStep(mContext, getMailboxContext()));
    }

    protected void sendWithMode() {
        addCommand(new SendModeStep(mContext, getMailboxContext(), params));
    }

    @Override
    protected void onDone() {
        super.onDone();
        if (!isCancelled() && getStatus() == ServerRequest.Status.OK) {
            // resultMessage holds the send step's getError text; it is delivered with the caller's
            // action code only after a successful, uncancelled run.
            params.getProgressHandler().obtainMessage(params.getProgressHandlerAction(), resultMessage).sendToTarget();
            AnalyticsManager.trackOnce(mContext, "sent_message");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // AttachFilesStep sets this flag after an OK upload, and nothing here clears it.
            boolean attachSent = AppPreferences.isAttachmentSent(preferences);
            if (attachSent) {
                AnalyticsManager.trackOnce(mContext, "sent_message_with_attach");
            }
        } else {
            // A failure, including a cancellation, is reported as message code 3 with no payload.
            Message message = params.getProgressHandler().obtainMessage(3);
            message.sendToTarget();
        }

    }

    /**
     * Hook that SendModeStep calls after an OK send. It is empty here, so this class and
     * PlainSendMessage update no stored message.
     */
    protected void markSent() {
    }

    private void sendWithAttachments() {
        if (params.getAttachmentsEditor().getAddedEntries().isEmpty()) {
            sendWithMode();
        } else {
            // Uploads into the bundle message id. The anonymous override first runs the step's own
            // handling, then starts the send only if the upload was not fatal.
            addCommand(new AttachFilesStep(mContext, getMailboxContext(),
                    params.getBundleMessageId(), params.getAttachmentsEditor().getAddedEntries(),
                    params.getProgressHandler()) {

                @Override
                protected void onDone() {
                    super.onDone();
                    if (isFatalStatus(getStatus())) {
                        cancelSend();
                    } else {
                        sendWithMode();
                    }
                }
            });
        }
    }

    final void cancelSend() {
        cancel();
    }

    /**
     * Only these two statuses stop the sequence; any other non-OK status lets the next step run.
     */
    private boolean isFatalStatus(ServerRequest.Status status) {
        return status == ServerRequest.Status.ERROR_CONNECTION_TIMEOUT || status == ServerRequest.Status.ERROR;
    }

    private class SendModeStep extends SendMessageCommand {

        public SendModeStep(Context context, MailboxContext contextHolder, SendMailParameters params) {
            super(context, contextHolder, params);
        }

        @Override
        protected void onDone() {
            if (isFatalStatus(getStatus())) {
                cancelSend();
            } else {
                // Stored for any non-fatal outcome, but onDone forwards it to the handler only
                // when the overall status is OK.
                resultMessage = getError();
                if (getStatus() == ServerRequest.Status.OK) {
                    markSent();
                }
            }
        }
    }

    private class AttachFilesStep extends AttachmentsUploader {

        protected AttachFilesStep(Context context, MailboxContext mailboxContext, String folder, List<MailAttacheEntry> files, Handler handler) {
            super(context, mailboxContext, folder, files, handler);
        }

        @Override
        protected void onDone() {
            if (isFatalStatus(getStatus())) {
                cancelSend();
            } else if (getStatus() == ServerRequest.Status.OK) {
                // Kept in preferences so that the outer onDone can record the attachment analytics
                // event.
                AppPreferences.setAttachmentSent(PreferenceManager.getDefaultSharedPreferences(mContext), true);
            }
        }


    }

    private class AttachNamesStep extends AttachmentsRemover {

        protected AttachNamesStep(Context context, MailboxContext mailboxContext, String folder, List<String> attaches) {
            super(context, mailboxContext, folder, attaches);
        }

        @Override
        protected void onDone() {
            if (isFatalStatus(getStatus())) {
                cancelSend();
            } else if (getStatus() == ServerRequest.Status.OK) {
            }
        }
    }

    /**
     * Queues AttachNamesStep for the selected ids and then AttachFilesStep for the added entries,
     * each only when its list is non-empty; if both lists are empty, no child is queued.
     */
    private class AttachmentsStep extends ServerCommand {

        protected AttachmentsStep(Context context, MailboxContext contextHolder) {
            super(context, contextHolder);
            addAttachmentNames();
            addAttachmentFiles();
        }

        private void addAttachmentNames() {
            if (!params.getAttachmentsEditor().getSelectedIds().isEmpty()) {
                addCommand(new AttachNamesStep(mContext, getMailboxContext(), params.getBundleMessageId(),
                        params.getAttachmentsEditor().getSelectedIds()));
            }
        }

        private void addAttachmentFiles() {
            if (!params.getAttachmentsEditor().getAddedEntries().isEmpty()) {
                addCommand(new AttachFilesStep(mContext, getMailboxContext(), params.getBundleMessageId(),
                        params.getAttachmentsEditor().getAddedEntries(), params.getProgressHandler()));
            }
        }

        @Override
        protected void onDone() {
            if (isFatalStatus(getStatus())) {
                cancelSend();
            }
        }

    }

    protected class SendStep extends MailParamsCommand {

        public SendStep(Context context, MailboxContext mailboxContext) {
            super(context, mailboxContext, params.getSendingModeMessageId());
        }

        @Override
        protected void onExecute() {
            super.onExecute();
        }

        @Override
        protected void onDone() {
            if (isFatalStatus(getStatus())) {
                cancelSend();
            } else if (getStatus() == ServerRequest.Status.OK) {
                // Stores the loaded message id as the bundle id and merges the loaded attachments
                // into the editor. This must happen before AttachmentsStep is built, because its
                // constructor reads both.
                params.setBundleMessageId(messageId);
                params.getAttachmentsEditor().addAttaches(attachments);

                ComplexSendMessage.this.addCommand(new AttachmentsStep(context, getMailboxContext()) {
                    @Override
                    protected void onExecute() {
                        super.onExecute();
                    }

                    @Override
                    protected void onDone() {
                        // Replaces AttachmentsStep.onDone entirely, so the send is queued whatever
                        // the attachment steps report; a fatal child step still calls cancelSend
                        // from its own onDone.
                        sendWithMode();
                    }
                });
            }

        }


    }
}
