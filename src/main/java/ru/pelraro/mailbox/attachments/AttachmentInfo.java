/*
 * Size and display name shared by stored and composed attachments.
 */
package ru.pelraro.mailbox.attachments;

public interface AttachmentInfo {
    long getSize();

    String getDisplayName();
}
