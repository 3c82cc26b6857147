package ru.pelraro.registration.ui;

/**
 * Told whether the phone number typed so far has a valid length.
 */
public interface PhoneTextLengthChanged {

    /**
     * valid tells whether the typed length passes.
     */
    void onPhoneValidationChanged(boolean valid);
}
