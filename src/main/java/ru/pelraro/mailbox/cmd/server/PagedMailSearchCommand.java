/*
 * Runs a paged mail search as a group of SearchMailsRequestCommand children, one per page of
 * PAGE_SIZE results, and collects all their messages into one list. The children are added in the
 * constructor, so the page range is fixed at construction.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class PagedMailSearchCommand extends ServerCommand {
    public static final int PAGE_SIZE = 60;
    private final int start;
    private final int count;
    private final List<MailMessage> messages = new ArrayList<MailMessage>();
    private final MailboxSearch search;

    public PagedMailSearchCommand(Context context, MailboxContext mailboxContext, int startAt, int count, MailboxSearch search) {
        super(context, mailboxContext);
        this.start = startAt;
        this.count = count;
        this.search = search;
        loadPages();
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    void loadPages() {
        // 1-based page numbers from the page after the one holding "start" up to the one holding "start + count"
        final int startPage = (start + PAGE_SIZE - 1) / PAGE_SIZE + 1;
        // Example: start 60 with count 60 gives startPage 119/60+1 = 2 and endPage 179/60 = 2, so
        // there is one request, for page 2. Start 0 with count 60 gives page 1 only.
        final int endPage = (start + count + PAGE_SIZE - 1) / PAGE_SIZE;
        for (int page = startPage; page <= endPage; page++) {
            // Each child asks for a full PAGE_SIZE page whatever count is, and appends its
            // messages to this command's list when it finishes.
            addCommand(new SearchMailsRequestCommand(mContext, getMailboxContext(), page, PAGE_SIZE, search) {
                @Override
                protected void onDone() {
                    if (PagedMailSearchCommand.this.getMessages() != null) {
                        PagedMailSearchCommand.this.messages.addAll(getMessages());
                    }
                }
            });
        }
    }
}
