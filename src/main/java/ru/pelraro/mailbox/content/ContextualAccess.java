/*
 * Base for access checks bound to one mailbox context; subclasses read it through
 * getMailboxContext and throw AccessibilityException from checkAccess on denial.
 */
package ru.pelraro.mailbox.content;

/**
 * An access check made against one mailbox context.
 */
public abstract class ContextualAccess {

    private final MailboxContext mMailboxContext;

    public ContextualAccess(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public abstract void checkAccess() throws AccessibilityException;
}
