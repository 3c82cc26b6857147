package ru.pelraro.mailbox.content;

/**
 * An action that SimpleAccessor runs, passing denials to its error listener.
 */
public interface AccessibilityAction {
    /**
     * The holder carries the callbacks. Refusals are signalled by throwing AccessibilityException.
     */
    void access(AccessCallBackHolder holder) throws AccessibilityException;
}
