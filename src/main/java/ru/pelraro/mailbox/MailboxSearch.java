package ru.pelraro.mailbox;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * Поисковая машина. Включает в себя и фильт поиска, и
 * определяет какие папки нужно показывать
 * 
 */
public class MailboxSearch implements Serializable {
    private static final long serialVersionUID = 4364143286930474003L;
    public String query;
    long folder;

    /** Поиск всех папок */
    public MailboxSearch(String query) {
        this.query = query;
    }

    public MailboxSearch(long folder) {
        this.query = "*";
        this.folder = folder;
    }

    /**
     * Example: folder -3 with query "*" gives "q_query=%2A&q_folder=all&q_flag=2".
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        if (query != null) {
            sb.append("q_query=").append(URLEncoder.encode(query));
        }
        // A folder of 0 is what the query-only constructor leaves, and it adds no folder
        // parameters.
        if (folder != 0) {
            // The leading "&" is added even when query is null, and then the string starts with
            // it.
            sb.append("&q_folder=all");
            // -3 selects flagged messages, -2 unread ones
            if (folder == -3L) {
                sb.append("&q_flag=2");
            } else if (folder == -2L) {
                sb.append("&q_read=2");
            }
        }
        return sb.toString();
    }
}
