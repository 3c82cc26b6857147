/*
 * Keeps the folder id for a server command that works on one folder. The id is taken from the
 * mailbox context when the command is built, and the setter can replace it later; subclasses may
 * override the setter.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class FolderCommand extends ServerCommand {
	private long folderId;

	public long getFolderId() {
		return folderId;
	}

	
	protected FolderCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
		folderId = mailboxContext.getFolderId();
	}
	
	public FolderCommand(CommonDataManager dataManager,
			MailboxContext mailboxContext) {
		// Gets the application context from the data manager and hands off to the protected
		// constructor, so both paths read the folder id the same way.
		this(dataManager.getApplicationContext(), mailboxContext);
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}	

}
