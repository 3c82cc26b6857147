/*
 * Callbacks for opening a mail message and for the menu key.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailMessage;

public interface MailMessageListener {

    void onMessageOpened(MailMessage message);

    void onMenuPressed();
}
