/*
 * Sends the app's analytics events to FlurryAgent. Each public method fixes one event name. For
 * counted, typed or folder events it also builds a string map through params, and hands both to
 * log. log uses the one-argument logEvent when there is no map. Numbers such as counts and folder
 * ids become strings through String.valueOf before they enter the map. The nested QuickAction
 * classes keep their data in fields and send nothing until track() is called, so they can be built
 * before the action finishes. The class holds no state.
 */
package ru.pelraro.util;

import java.util.HashMap;
import java.util.Map;

import com.flurry.android.FlurryAgent;

/**
 * The app's analytics events, each sent to Flurry under its own name with its parameters.
 */
public final class Flurry {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Flurry() {
    }

    /**
     * Turns alternating key and value arguments into a map, stepping two at a time:
     * params("count", "3", "type", "pdf") gives {count=3, type=pdf}. With an odd number of
     * arguments the last read falls past the array end and throws. A repeated key keeps its last
     * value.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Package-visible path that every event here goes through. A null map selects the
     * parameterless logEvent overload, so events without data are sent as bare names and not with
     * an empty map.
     */
    static void log(String event, Map<String, String> params) {
        if (params == null) {
            FlurryAgent.logEvent(event);
        } else {
            FlurryAgent.logEvent(event, params);
        }
    }

    /**
     * Parameterless events: each method sends one fixed name and no map, so all of them take the
     * one-argument branch of log.
     */
    public static void attachClicked() {
        log("Compose_Attach", null);
    }

    public static void draftDiscarded() {
        log("Compose_Draft_Discard", null);
    }

    public static void logAccountListFeedback() {
        log("Accounts_Feedback", null);
    }

    public static void logAllAppsPromo() {
        log("AllApps_Promo", null);
    }

    public static void logAttachView() {
        log("Attach_View", null);
    }

    public static void logContactInfoCopyEmail() {
        log("ContactInfo_CopyEmail", null);
    }

    public static void logContactInfoNewMail() {
        log("ContactInfo_NewMail", null);
    }

    public static void logContactInfoSearchAllMails() {
        log("ContactInfo_SearchAllMails", null);
    }

    public static void logContactInfoView() {
        log("ContactInfo_View", null);
    }

    public static void logContactsView() {
        log("Contacts_View", null);
    }

    public static void logFeedbackSend() {
        log("Feedback_Send", null);
    }

    public static void logFeedbackView() {
        log("Feedback_View", null);
    }

    public static void logFiltersAdd() {
        log("Filters_Add", null);
    }

    public static void logFiltersApplyToAll() {
        log("Filters_ApplyToAll", null);
    }

    public static void logFiltersEdit() {
        log("Filters_Edit", null);
    }

    public static void logFiltersMarkAsRead() {
        log("Filters_MarkAsRead", null);
    }

    public static void logFiltersView() {
        log("Filters_View", null);
    }

    public static void logFolderListAgent() {
        log("FolderList_Agent", null);
    }

    public static void logFolderListClearBin() {
        log("FolderList_ClearBin", null);
    }

    public static void logFolderListClearSpam() {
        log("FolderList_ClearSpam", null);
    }

    public static void logFolderListView() {
        log("FolderList_View", null);
    }

    public static void logFoldersAdd() {
        log("Folders_Add", null);
    }

    public static void logFoldersDelete() {
        log("Folders_Delete", null);
    }

    public static void logFoldersRename() {
        log("Folders_Rename", null);
    }

    public static void logFoldersView() {
        log("Folders_View", null);
    }

    public static void logInvalidCredentialsError() {
        log("Login_InvalidCredentials", null);
    }

    public static void logMessageChangeReadStatus() {
        log("Message_ChangeReadStatus", null);
    }

    public static void logMessageDelete() {
        log("Message_Delete", null);
    }

    public static void logMessageFlag() {
        log("Message_Flag", null);
    }

    public static void logMessageForward() {
        log("Message_Forward", null);
    }

    public static void logMessageListGetMore() {
        log("MessageList_GetMore", null);
    }

    public static void logMessageListNew() {
        log("MessageList_New", null);
    }

    public static void logMessageListSearch() {
        log("MessageList_Search", null);
    }

    public static void logMessageListUpdate() {
        log("MessageList_Update", null);
    }

    public static void logMessageListView() {
        log("MessageList_View", null);
    }

    public static void logMessageMarkNotSpam() {
        log("Message_MarkNotSpam", null);
    }

    public static void logMessageMarkSpam() {
        log("Message_MarkSpam", null);
    }

    /**
     * Single-message move to bin; the overload taking a count sends a separate event,
     * MessageList_MoveToBin.
     */
    public static void logMessageMoveToBin() {
        log("Message_MoveToBin", null);
    }

    public static void logMessageReply() {
        log("Message_Reply", null);
    }

    public static void logMessageReplyAll() {
        log("Message_ReplyAll", null);
    }

    public static void logMessageUnflag() {
        log("Message_Unflag", null);
    }

    public static void logMessageView() {
        log("Message_View", null);
    }

    public static void logNameAvatarChanged() {
        log("Name_AvatarChanged", null);
    }

    /**
     * The event name does not follow the method name here: this sends Name_View.
     */
    public static void logNameAvatarView() {
        log("Name_View", null);
    }

    public static void logNameFirstNameChanged() {
        log("Name_FirstNameChanged", null);
    }

    public static void logNameLastNameChanged() {
        log("Name_LastNameChanged", null);
    }

    public static void logPushMultiple() {
        log("Push_Multiple", null);
    }

    public static void logPushSingle() {
        log("Push_Single", null);
    }

    public static void logRegistrationAddAvatar() {
        log("Registration_AddAvatar", null);
    }

    public static void logRegistrationFail() {
        log("Registration_Fail", null);
    }

    public static void logRegistrationRequestCode() {
        log("Registration_RequestCode", null);
    }

    public static void logRegistrationScreen() {
        log("Registration_Screen", null);
    }

    public static void logRegistrationSignUp() {
        log("Registration_SignUp", null);
    }

    public static void logRegistrationSuccess() {
        log("Registration_Success", null);
    }

    public static void logSearchResultsView() {
        log("Search_ResultsView", null);
    }

    public static void logSearchView() {
        log("Search_View", null);
    }

    /**
     * Sent as Login_NetworkError, so it groups with the Login_ events and not under a Server name.
     */
    public static void logServerNetworkError() {
        log("Login_NetworkError", null);
    }

    public static void logSettingsSendFail() {
        log("Settings_SendFail", null);
    }

    public static void logSettingsSendOk() {
        log("Settings_SendOk", null);
    }

    public static void logSettingsView() {
        log("Settings_View", null);
    }

    /**
     * Sent as Sharing_Open.
     */
    public static void logSharingProviderOpen() {
        log("Sharing_Open", null);
    }

    public static void logVoteDislike() {
        log("Vote_Dislike", null);
    }

    public static void logVoteLater() {
        log("Vote_Later", null);
    }

    public static void logVoteLike() {
        log("Vote_Like", null);
    }

    /**
     * Sent as Vote_View, alongside the other Vote_ events.
     */
    public static void logVoteWindowView() {
        log("Vote_View", null);
    }

    /**
     * The Compose_ events sit under method names that do not start with log; the event string is
     * what identifies them.
     */
    public static void mailSendStarted() {
        log("Compose_Send", null);
    }

    public static void newMailOpened() {
        log("Compose_View", null);
    }

    public static void saveDraftClicked() {
        log("Compose_SaveDraft", null);
    }

    /**
     * Counted events: the count goes in as its decimal string, so logDelete(3) sends
     * MessageList_Delete with count=3.
     */
    public static void logAccountsConnected(int count) {
        log("Accounts_Connected", params("count", String.valueOf(count)));
    }

    public static void logDelete(int count) {
        log("MessageList_Delete", params("count", String.valueOf(count)));
    }

    public static void logFlagEdit(int count) {
        log("MessageList_Flag", params("count", String.valueOf(count)));
    }

    public static void logMarkNotSpam(int count) {
        log("MessageList_MarkNotSpam", params("count", String.valueOf(count)));
    }

    public static void logMarkReadEdit(int count) {
        log("MessageList_MarkRead", params("count", String.valueOf(count)));
    }

    public static void logMarkSpam(int count) {
        log("MessageList_MarkSpam", params("count", String.valueOf(count)));
    }

    public static void logMarkUnreadEdit(int count) {
        log("MessageList_MarkUnread", params("count", String.valueOf(count)));
    }

    /**
     * Same method name as the no-argument logMessageMoveToBin but a different event,
     * MessageList_MoveToBin, plus the count.
     */
    public static void logMessageMoveToBin(int count) {
        log("MessageList_MoveToBin", params("count", String.valueOf(count)));
    }

    public static void logSelectAll(int count) {
        log("MessageList_SelectAll", params("count", String.valueOf(count)));
    }

    public static void logUnflagEdit(int count) {
        log("MessageList_Unflag", params("count", String.valueOf(count)));
    }

    /**
     * The type string goes in unchanged as the type parameter.
     */
    public static void logAttachOpenExternal(String type) {
        log("Attach_OpenExternal", params("type", type));
    }

    public static void logAttachSave(String type) {
        log("Attach_Save", params("type", type));
    }

    /**
     * Error and status strings are passed through as given, one parameter per event.
     */
    public static void logFoldersError(String status) {
        log("Folders_Error", params("status", status));
    }

    public static void logNameSendAvatarError(String error) {
        log("Name_SendAvatarError", params("error", error));
    }

    public static void logNameSendNameError(String error) {
        log("Name_SendNameError", params("error", error));
    }

    public static void logParsePushError(String error) {
        log("Push_ParseError", params("error", error));
    }

    public static void logRegistrationError(String error) {
        log("Registration_Error", params("error", error));
    }

    /**
     * Three parameters in one map: attachmentsSent(2, x, y) sends count=2, extensions=x and
     * network=y.
     */
    public static void attachmentsSent(int count, String extensions, String networkType) {
        log("Compose_AttachmentsSent", params("count", String.valueOf(count), "extensions", extensions, "network", networkType));
    }

    /**
     * Folder ids are longs written with String.valueOf: logMessageListRemove(5, 9, 3) sends
     * MessageList_Move with from=5, to=9, count=3. logMessageRemove below sends the same pair
     * without a count, under Message_Move.
     */
    public static void logMessageListRemove(long fromFolderId, long toFolderId, int count) {
        log("MessageList_Move", params("from", String.valueOf(fromFolderId), "to", String.valueOf(toFolderId), "count", String.valueOf(count)));
    }

    public static void logMessageRemove(long fromFolderId, long toFolderId) {
        log("Message_Move", params("from", String.valueOf(fromFolderId), "to", String.valueOf(toFolderId)));
    }

    /** Action 6 flags, any other (7) unflags. */
    public static void logQuickActionFlag(int action) {
        // Neither variant carries a map, so both reach the plain logEvent branch of log.
        log(action == 6 ? "QuickAction_Flag" : "QuickAction_Unflag", null);
    }

    /** Action 2 marks read, any other (1) unread. */
    public static void logQuickActionRead(int action) {
        log(action == 2 ? "QuickAction_Read" : "QuickAction_Unread", null);
    }

    /**
     * Deferred event for a quick delete. The folder id is fixed at construction and read only when
     * track() runs. As a FlurryEvent it is Serializable, so the long field travels with it.
     */
    public static class QuickActionDeleteEvent extends FlurryEvent {
        private final long folderId;

        public QuickActionDeleteEvent(long folderId) {
            this.folderId = folderId;
        }

        @Override
        public void track() {
            // Sends folder as the id's decimal string, so folder id 12 gives folder=12.
            log("QuickAction_Delete", params("folder", String.valueOf(folderId)));
        }
    }

    /**
     * Carries no data; track() sends the fixed name with no map.
     */
    public static class QuickActionMarkSpamEvent extends FlurryEvent {
        @Override
        public void track() {
            log("QuickAction_MarkSpam", null);
        }
    }

    public static class QuickActionMarkNotSpamEvent extends FlurryEvent {
        @Override
        public void track() {
            log("QuickAction_MarkNotSpam", null);
        }
    }

    /**
     * Both ids are set through setters after construction. An id never set stays 0, so track()
     * then sends from=0 or to=0; set both before track() runs.
     */
    public static class QuickActionMoveEvent extends FlurryEvent {
        private long sourceFolderId;
        private long targetFolderId;

        public void setSourceFolderId(long sourceFolderId) {
            this.sourceFolderId = sourceFolderId;
        }

        public void setTargetFolderId(long targetFolderId) {
            this.targetFolderId = targetFolderId;
        }

        @Override
        public void track() {
            // Reads the fields at send time, so the values from whichever setter calls came before
            // track() are the ones reported.
            log("QuickAction_Move", params("from", String.valueOf(sourceFolderId), "to", String.valueOf(targetFolderId)));
        }
    }
}
