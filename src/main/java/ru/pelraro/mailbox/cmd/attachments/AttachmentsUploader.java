/*
 * Uploads a list of attachments one at a time and posts upload progress to a Handler. The
 * constructor queues the entries and adds an UploadCommand for the first one. Each UploadCommand,
 * once finished without an error status, adds the command for the next entry, so a failed upload
 * stops the rest. Every UploadCommand reports progress back to this object, which keeps a single
 * byte total for the whole batch and sends it to the handler.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.UploadAttachmentCmd;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsUploader")
public class AttachmentsUploader extends ServerCommand implements UploadAttachmentCmd.UploadProgressListener {
  private static final Log log = Log.forClass(AttachmentsUploader.class);

  private final String account;
  private final Handler handler;

  /**
   * Entries not yet uploaded. They are taken from the head in the order the caller listed them.
   */
  private final LinkedList<MailAttacheEntry> pendingAttachments = new LinkedList<MailAttacheEntry>();
  /**
   * Running sum of every reported byte value across all attachments. It is never reset between
   * entries, so it counts for the batch rather than for the current file.
   */
  private int uploadedBytes;

  protected AttachmentsUploader(Context context, MailboxContext mailboxContext, String account, List<MailAttacheEntry> attachmentList, Handler handler) {
    super(context, mailboxContext);
    this.account = account;
    this.handler = handler;
    pendingAttachments.addAll(attachmentList);
    // With an empty list, poll returns null, so the first upload command gets a null entry.
    MailAttacheEntry attachment = pendingAttachments.poll();
    addCommand(new UploadCommand(mContext, mailboxContext, this.account, attachment, handler));
  }

  @Override
  public void onProgress(MailAttacheEntry attach, int bytes, int total) {
    uploadedBytes += bytes;
    // Posts message code 1 to the handler's target, with the batch total and the entry that
    // reported progress.
    handler.obtainMessage(1, new UploadProgress(uploadedBytes, attach)).sendToTarget();
  }

  /**
   * Payload of a progress message: the batch-wide byte total at the time of the report, paired
   * with the entry being uploaded.
   */
  public class UploadProgress
  {
    final int bytes;

    final MailAttacheEntry entry;

    public UploadProgress(int bytes, MailAttacheEntry entry)
    {
      this.bytes = bytes;
      this.entry = entry;
    }

    public MailAttacheEntry getEntry() {
      return entry;
    }

    public int getBytes() {
      return bytes;
    }
  }

  private class UploadCommand extends UploadAttachmentCmd {
    public UploadCommand(Context context, MailboxContext mailboxContext, String account, MailAttacheEntry entry, Handler handler) {
      // Passes the enclosing uploader as the progress listener, so every file adds to the same
      // uploadedBytes.
      super(context, mailboxContext, account, entry, handler, AttachmentsUploader.this);
    }

    @Override
    protected void onDone()
    {
      // the next attachment is queued only if this request did not fail
      if(getStatus() != ServerRequest.Status.ERROR_CONNECTION_TIMEOUT && getStatus() != ServerRequest.Status.ERROR) {
        if(!pendingAttachments.isEmpty()) {
          AttachmentsUploader.this.addCommand(new UploadCommand(context, getMailboxContext(), AttachmentsUploader.this.account, pendingAttachments.poll(), AttachmentsUploader.this.handler));
        }
      }
    }

  }

}
