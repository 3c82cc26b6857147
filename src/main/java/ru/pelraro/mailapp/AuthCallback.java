package ru.pelraro.mailapp;

/**
 * Host of the mail service chooser: starts sign-in to the app's own service or registration.
 */
public interface AuthCallback {

    void startMyComLogin();

    void onClosed();
}
