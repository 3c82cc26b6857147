/*
 * Callback for switching the active virtual account and sending feedback.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.VirtualAccount;

public interface AccountSwitchListener {

    void switchAccount(VirtualAccount<?> account);

    void sendFeedback();
}
