package ru.pelraro.fragments.mailbox;

/**
 * Builds the click actions of a message row's quick-action buttons, each bound to the given
 * message ids.
 */
public interface MailQueryFactory {

    MailsAbstractFragment.BottomAction createDeleteAction(String... ids);

    MailsAbstractFragment.BottomAction createMarkSpamAction(String... ids);

    MailsAbstractFragment.BottomAction createMarkNotSpamAction(String... ids);

    MailsAbstractFragment.BottomAction createMoveAction(String... ids);

    /**
     * The int action is passed to the built action together with the ids.
     */
    MailsAbstractFragment.BottomAction createFlagAction(int action, String... ids);

    MailsAbstractFragment.BottomAction createReadAction(int action, String... ids);
}
