/*
 * Holds the settings for a mail filter (email addresses, a mailbox id, an unread-only flag and
 * folder ids) as a Serializable value made through Builder. build() passes the builder's current
 * fields to the private constructor, so unset values keep their defaults: null emails, mailbox id
 * 0, false and an empty folder list.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterParameters implements Serializable {
    private static final long serialVersionUID = -841374685028865602L;
    private final List<String> emails;
    private final long mailboxId;
    private final boolean unreadOnly;
    private final List<Long> folderIds;

    private FilterParameters(Builder builder) {
        // The lists are kept by reference, so the getters return the same objects, and the
        // caller's emails list is shared, not copied.
        emails = builder.emails;
        mailboxId = builder.mailboxId;
        unreadOnly = builder.unreadOnly;
        folderIds = builder.folderIds;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<Long> getFolderIds() {
        return folderIds;
    }

    public boolean isUnreadOnly() {
        return unreadOnly;
    }

    public long getMailboxId() {
        return mailboxId;
    }

    public static class Builder {
        private List<String> emails;
        private long mailboxId;
        private boolean unreadOnly;
        private List<Long> folderIds = new ArrayList<Long>();

        public Builder setEmails(List<String> emails){
            this.emails = emails;
            return this;
        }

        public Builder setMailboxId(long mailboxId){
            this.mailboxId = mailboxId;
            return this;
        }

        public Builder setUnreadOnly(boolean unreadOnly){
            this.unreadOnly = unreadOnly;
            return this;
        }

        /**
         * Each call replaces the folder list with a new one; for example, setFolderIds(3L, 7L)
         * gives [3, 7].
         */
        public Builder setFolderIds(Long... folderIds){
            this.folderIds = new ArrayList<Long>();
            this.folderIds.addAll(Arrays.asList(folderIds));
            return this;
        }

        public FilterParameters build(){
            return new FilterParameters(this);
        }
    }
}
