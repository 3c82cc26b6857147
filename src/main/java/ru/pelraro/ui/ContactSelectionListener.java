/*
 * Callback that receives the contact the user has selected.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.contact.Contact;

public interface ContactSelectionListener {
    void onContactSelected(Contact selectedContact);
}
