package ru.pelraro.mailbox.content;

/**
 * Thrown when an action may not run: the account is not authorized or a folder is locked.
 */
public class AccessibilityException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable when the class changes.
     */
    private static final long serialVersionUID = -6164521093452871519L;

    /**
     * Has no message and no cause.
     */
    public AccessibilityException() {
    }

    public AccessibilityException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AccessibilityException(String detailMessage) {
        super(detailMessage);
    }

    public AccessibilityException(Throwable throwable) {
        super(throwable);
    }
}
