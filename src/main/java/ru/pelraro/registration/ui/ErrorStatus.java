/*
 * Maps each registration error status to the string resource id of the message shown for it, and
 * getErrorMsg returns that id.
 */
package ru.pelraro.registration.ui;

import com.my.mail.R;

/**
 * Registration errors the server reports, each with the text shown for it.
 */
public enum ErrorStatus {
    REQUIRED(R.string.reg_status_required),
    INVALID(R.string.reg_status_invalid),
    /**
     * Ends the INVALID text, after the field's caption.
     */
    INVALID_END(R.string.reg_status_invalid_end),
    EXISTS(R.string.email_exists),
    DIGISTS(R.string.reg_status_digits),
    ASUSERNAME(R.string.reg_status_as_username),
    ASSECRET(R.string.reg_status_as_secret),
    WEAK(R.string.reg_status_weak),
    PASSWORD_LIKE_USERNAME(R.string.reg_status_like_username),
    REACHED_ACCOUNTS(R.string.reg_status_reached_accounts),
    ACCESS_DENIED(R.string.error_403),
    METHOD_UNAVAILABLE(R.string.error_404),
    LIMIT_EXCEED_MIN(R.string.error_429),
    LIMIT_EXCEED(R.string.error_449),
    SERVERERROR(R.string.error_500),
    SERVER_UNAVAILABLE(R.string.error_503);

    /**
     * A resource id from R, not the text itself; the caller resolves it through a Context's
     * resources before showing it.
     */
    private final int errorMsg;

    ErrorStatus(int errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getErrorMsg() {
        return errorMsg;
    }
}
