/*
 * Fetches suggestions for a folder name through a SuggestCommand child and keeps the list that
 * child yields in onDone. getFolders returns null until the child has finished, and after that
 * whatever handleBadSession returned.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.SuggestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderListCommand extends ServerCommand {

	private List<SearchSuggestion> folders;

	public FolderListCommand(final Context context,
							 final MailboxContext mailboxContext,
							 final String folderName) {
		super(context, mailboxContext);
		addCommand(new SuggestCommand(context, mailboxContext, folderName) {
			@Override
			protected void onDone() {
				folders = handleBadSession();
			}
		});
	}

	public List<SearchSuggestion> getFolders() {
		return folders;
	}
}
