/*
 * Shared bundle keys and request codes; REQUEST_CODE_MOVE is used by both FolderSelectionDialog
 * and MarkNoSpamConfirmDialog.
 */
package ru.pelraro.ctrl.dialogs;

public class DialogArgumentKeys {
    public static final String MAIL_IDS_KEY = "mailIds";
    public static final String FOLDER_NAME_KEY = "folderName";
    public static final String FOLDER_ID_KEY = "folderId";
    public static final int REQUEST_CODE_MOVE = 156;
    public static final int REQUEST_CODE_SPAM = 157;
}
