/*
 * Holds the fields of a mail to be composed: message id, subject, body, attachments, recipients,
 * cc, bcc and content. Values are filled in through the nested Builder and read back through
 * getters. The constructor copies the builder's references as they are, so the arrays and the
 * attachment list are shared with the builder, not duplicated. The class is Serializable, with a
 * fixed serialVersionUID.
 */
package ru.pelraro.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailMessageContent;

public class NewMailParameters implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized forms readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -6757447816877191413L;
    private final String messageId;
    private final String body;
    private final String subject;
    /**
     * Defaults to the builder's empty list. It is null only if setAttachments(null) was called.
     */
    private final ArrayList<MailAttacheEntry> attachments;
    /**
     * recipients, cc and bcc have no default in the builder and stay null unless set.
     */
    private final String[] recipients;
    private final String[] cc;
    private final String[] bcc;
    /**
     * Null unless setContent was called.
     */
    private final MailMessageContent content;

    private NewMailParameters(Builder builder) {
        this.content = builder.content;
        this.messageId = builder.messageId;
        this.body = builder.body;
        this.subject = builder.subject;
        this.attachments = builder.attachments;
        this.recipients = builder.recipients;
        this.cc = builder.cc;
        this.bcc = builder.bcc;
    }

    /**
     * @return the content
     */
    public MailMessageContent getContent() {
        return content;
    }
    
    /**
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the body
     */
    public CharSequence getBody() {
        // The value is never null: the builder starts it as an empty string and setBody ignores
        // null.
        return body;
    }

    /**
     * @return the subject
     */
    public CharSequence getSubject() {
        // The value is never null, for the same reason as body: it starts as an empty string and
        // setSubject ignores null.
        return subject;
    }

    /**
     * @return the attachments
     */
    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    /**
     * @return the recipients
     */
    public String[] getRecipients() {
        return recipients;
    }
    
    /**
     * 
     * @return the cc
     */
    public String[] getCc() {
        return cc;
    }
    
    /**
     * 
     * @return the bcc
     */
    public String[] getBcc() {
        return bcc;
    }

    @Override
    public String toString() {
        // cc, bcc and content are left out of this text.
        return "NewMailParameters [messageId=" + messageId + ", body=" + body
                + ", subject=" + subject + ", attachments=" + attachments
                + ", recipients=" + Arrays.toString(recipients) + "]";
    }
    
    /**
     * A mutable builder whose setters return this for chaining. build can be called more than
     * once. Each result shares the builder's arrays and list, so a later setter on the builder
     * does not change an earlier result's fields. Mutating a shared array or list does show in
     * both.
     */
    public static class Builder {
        
        private MailMessageContent content;
        /**
         * Unlike body and subject, setMessageId accepts null and stores it.
         */
        private String messageId = "";
        private String body = "";
        private String subject = "";
        private ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        private String[] recipients;
        private String[] cc;
        private String[] bcc;
        
        public Builder setContent(MailMessageContent content) {
            this.content = content;
            return this;
        }
        
        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }
        
        public Builder setBody(CharSequence body) {
            // A null argument keeps the previous value rather than clearing it. For example,
            // setBody("a") followed by setBody(null) leaves "a".
            if (body != null) {
                this.body = body.toString();
            }
            return this;
        }
        
        public Builder setSubject(CharSequence subject) {
            // As with setBody, null keeps the subject already set.
            if (subject != null) {
                this.subject = subject.toString();
            }
            return this;
        }
        
        public Builder setAttachments(ArrayList<MailAttacheEntry> attachments) {
            // Replaces the list reference outright, so a list added earlier is dropped rather than
            // merged.
            this.attachments = attachments;
            return this;
        }
        
        public Builder setRecipients(String[] recipients) {
            this.recipients = recipients;
            return this;
        }
        
        public Builder setCc(String[] cc) {
            this.cc = cc;
            return this;
        }
        
        public Builder setBcc(String[] bcc) {
            this.bcc = bcc;
            return this;
        }
        
        public NewMailParameters build() {
            return new NewMailParameters(this);
        }
    }

}
