/*
 * Loads a list of named items in two chained server steps. AbjsCommand runs first, and when it is
 * done it appends StoreFoldersCommand with the hash it obtained. That second step stores its
 * result in folders when it finishes, and getFolders returns it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.NamedItem;
import ru.pelraro.mailbox.cmd.server.AbjsCommand;
import ru.pelraro.mailbox.cmd.server.ContactSuggestCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class LoadFoldersCommand extends ServerCommand {

	private class StoreFoldersCommand extends ContactSuggestCommand {

		public StoreFoldersCommand(Context context, MailboxContext mailboxContext, String hash) {
			super(context, mailboxContext, hash);

		}

		@Override
		protected void onDone() {
			// Stores the result on the outer command; this is the only place folders is set.
			LoadFoldersCommand.this.folders = getContacts();
		}

	}

	private List<NamedItem> folders = null;

	public LoadFoldersCommand(final Context context, final MailboxContext mprofile) {
		super(context, mprofile);
		Command fetchFolders = new AbjsCommand(context, mprofile) {
			@Override
			protected void onDone() {
				// The second step is only queued after the first finishes, because it needs the
				// hash the first step produced.
				LoadFoldersCommand.this.addCommand(new StoreFoldersCommand(context, mprofile, getAbjsHash()));
			}
		};
		addCommand(fetchFolders);

	}

	/**
	 * Returns null until StoreFoldersCommand has finished.
	 */
	public List<NamedItem> getFolders() {
		return folders;
	}

}
