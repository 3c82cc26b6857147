/*
 * Callback that receives updated contact information from the contact info fragment.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

public interface ContactInfoListener {
    void onContactInfoUpdated(ContactInfoFragment.ContactInfo contactInfo);
}
