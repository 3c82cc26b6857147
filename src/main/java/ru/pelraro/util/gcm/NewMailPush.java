/*
 * A new-mail push with event id 4 that carries the counter, timestamp, sender, text, folder, last
 * account and contact, and subject. The base `createIntent` delivers it to `ShowNotificationTask`
 * under the `pushMessage` extra.
 */
package ru.pelraro.util.gcm;

public class NewMailPush extends PushMessage {

    public int counter;
    public long timestamp;
    public String sender;
    public String text;
    public long folderId;
    public String lastAccount;
    public String lastContact;
    public String subject;

    public NewMailPush() {
        super(4);
    }

    @Override
    public Class getServiceClass() {
        return ShowNotificationTask.class;
    }

    @Override
    public String toString() {
        return "PushMessage [EventID=" + eventId + ", Counter=" + counter + ", Timestamp=" + timestamp + ", ProfileID=" + login
                + ", Sender=" + sender + ", Text=" + text + ", FolderID=" + folderId + ", LastAccount=" + lastAccount + ", LastContact=" + lastContact + "]";
    }
}
