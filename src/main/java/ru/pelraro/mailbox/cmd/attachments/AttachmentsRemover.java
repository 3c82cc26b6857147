/*
 * Removes a list of attachments on the server one request at a time. The constructor copies the
 * ids into a queue, takes the first one and adds a RemoveCommand for it. Each RemoveCommand, once
 * finished without an error status, takes the next id and adds a new RemoveCommand to the
 * enclosing command. The first failure therefore ends the chain, and any ids still queued are
 * never sent.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.RemoveAttachmentCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsRemover")
public class AttachmentsRemover extends ServerCommand{
  protected static final Log log = Log.forClass(AttachmentsRemover.class);

  private final String account;

  /**
   * Ids not yet sent. The constructor and each finished RemoveCommand take from its head, so
   * removals go out in list order.
   */
  private final LinkedList<String> pendingAttachments = new LinkedList<String>();

  protected AttachmentsRemover(Context context, MailboxContext mailboxContext, String account, List<String> attachmentList) {
    super(context, mailboxContext);
    this. account = account;
    pendingAttachments.addAll(attachmentList);
    // With an empty list, poll returns null, so the first command is built with a null id.
    String attachment = pendingAttachments.poll();
    addCommand(new RemoveCommand(mContext, getMailboxContext(), this.account, attachment));
  }

  private class RemoveCommand extends RemoveAttachmentCommand {
    public RemoveCommand(Context context, MailboxContext mailboxContext, String login, String attachId) {
      super(context, mailboxContext, login, attachId);
    }

    @Override
    protected void onDone()
    {
      // the next attachment is queued only if this request did not fail
      if(getStatus() != ServerRequest.Status.ERROR_CONNECTION_TIMEOUT && getStatus() != ServerRequest.Status.ERROR) {
        // A successful last removal finds the queue empty and adds nothing, which ends the chain.
        if(!pendingAttachments.isEmpty()) {
          AttachmentsRemover.this.addCommand(new RemoveCommand(context, getMailboxContext(), AttachmentsRemover.this.account, pendingAttachments.poll()));
        }
      }
    }

  }

}
