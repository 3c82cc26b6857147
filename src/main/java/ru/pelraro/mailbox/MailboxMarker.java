/*
 * Empty marker interface with no members, used only to tag types.
 */
package ru.pelraro.mailbox;

public interface MailboxMarker {

}
