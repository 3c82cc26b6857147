/*
 * Wraps an AttachDownloadCmd as the only sub-command of a server command, so downloading one
 * attachment runs through the server-command machinery; the handler, attachment, download method,
 * destination and target directory go to the inner command unchanged.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.os.Handler;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.server.AttachDownloadCmd;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class AttachCommand  extends ServerCommand{
	
	private AttachDownloadCmd uploadCommand; 
	
	public AttachCommand(Context context, MailboxContext mprofile,  Handler handler, Attach _attach, String downloadMethod, String to, String targetDir) {
		super(context, mprofile);
		// Takes the mailbox context from getMailboxContext() after super has stored it, not the
		// raw constructor argument.
		uploadCommand = new AttachDownloadCmd(context, handler, getMailboxContext(), _attach, downloadMethod, to, targetDir);
		addCommand(uploadCommand);		
	}
	

	public AttachDownloadCmd getUploadCommand() {
		return uploadCommand;
	}
}
