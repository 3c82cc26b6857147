/*
 * Runs a single filter check through a FilterCommandBase child and records its outcome; isMatched
 * reads false until that child's onDone has stored isFilterMatched().
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.cmd.server.FilterCommandBase;

public class FilterMatchCommand extends FilterListCommand {
	private boolean matched;

	public FilterMatchCommand(Context context, MailboxContext mailboxContext, FilterParameters p) {
		super(context, mailboxContext, p);
		addCommand(new FilterCommandBase(context, mailboxContext, p) {
			@Override
			protected void onDone() {
				matched = isFilterMatched();
			}
		});
	}

	public boolean isMatched() {
		return matched;
	}
}
