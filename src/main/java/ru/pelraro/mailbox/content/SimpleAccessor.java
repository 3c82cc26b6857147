/*
 * Runs an access action and turns its access failures into calls on an error listener. The action
 * gets the caller's callback wrapped together with the listener. An auth denial reports the
 * current profile's login, and a folder denial reports the folder that could not be reached. Any
 * other accessibility failure is only printed.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.Log;

public class SimpleAccessor {
    
    private static final Log LOG = Log.forClass(SimpleAccessor.class);

    private final AccessibilityErrorDelegate mErrorListener;
    private final DataManager mDataManager;

    public SimpleAccessor(AccessibilityErrorDelegate listener, DataManager manager) {
        mErrorListener = listener;
        mDataManager = manager;
    }

    public void access(AccessibilityAction action, AccessCallBack callBack) {
        try {
            // The holder pairs the listener with the caller's callback so the action can report
            // through both.
            action.access(new AccessCallBackHolder(mErrorListener, callBack));
        } catch (AuthAccess.AuthAccessException e) {
            // With no listener the denial is dropped and the callback is never told.
            if (mErrorListener != null) {
                MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
                // The login is null when the mailbox context has no profile yet.
                String login = profile == null ? null : profile.getLogin();
                mErrorListener.onAuthAccessDenied(login, callBack);
            }
        } catch (FolderAccess.FolderAccessException e) {
            if (mErrorListener != null) {
                mErrorListener.onFolderAccessDenied(e.getInaccessibleFolder(), callBack);
            }
        } catch (AccessibilityException e) {
            // Only printed, so neither the listener nor the callback hears of this failure.
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument form, with a null callback passed to the listener.
     */
    public void access(AccessibilityAction action) {
        access(action, null);
    }
}
