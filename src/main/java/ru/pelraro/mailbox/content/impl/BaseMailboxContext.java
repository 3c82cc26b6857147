/*
 * Holds one profile's mailbox state: the profile, the selected folder id, and access values keyed
 * by folder id. Changing the profile wipes the logins and the folder id. Copies from getCopy keep
 * their own profile and folder id but share one login map, so a login change through any copy
 * shows in all of them.
 */
package ru.pelraro.mailbox.content.impl;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.Log;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

@Log.LogConfig(level = Log.Level.I, tag = "BaseMailboxContext")
public class BaseMailboxContext implements MailboxContext {

    private static final Log LOG = Log.forClass(BaseMailboxContext.class);

    /**
     * At most one login per folder id, since put replaces an earlier entry; the same map object is
     * used by every copy.
     */
    private final Map<Long, FolderLogin> mFolderLogins;
    private MailboxProfile mProfile;
    private long mFolderId;

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
        // A new context reports -1 until setFolder is called, while resetState sets 0.
        mFolderId = -1L;
        mFolderLogins = new HashMap<Long, FolderLogin>();
    }

    private BaseMailboxContext(BaseMailboxContext context) {
        mProfile = context.mProfile;
        mFolderLogins = context.mFolderLogins;
        mFolderId = context.mFolderId;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    @Override
    public FolderLogin getFolderLogin(long id) {
        return mFolderLogins.get(id);
    }

    @Override
    public Collection<FolderLogin> getFolderLogins() {
        // Returns HashMap's live values view, so it follows later adds and clears.
        return mFolderLogins.values();
    }

    @Override
    public void addFolderLogin(long folderId, String accessValue) {
        FolderLogin login = new FolderLogin(folderId, accessValue);
        mFolderLogins.put(folderId, login);
    }

    void setProfile(MailboxProfile profile) {
        mProfile = profile;
        // The reset clears the login map shared with any copies too.
        resetState();
    }

    void resetState() {
        mFolderLogins.clear();
        mFolderId = 0L;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public void clearFolderLogins() {
        mFolderLogins.clear();
    }

    @Override
    public void clearFolderLogin(long folderId) {
        mFolderLogins.remove(folderId);
    }

    @Override
    public boolean wasFolderLogin() {
        return mFolderLogins.size() > 0;
    }

    boolean isCurrentProfileValid() {
        return isValidProfile(mProfile);
    }

    public static boolean isValidProfile(MailboxProfile profile) {
        // A profile is valid when it is non-null, has a non-empty login, and does not report an
        // empty password.
        return profile != null && !TextUtils.isEmpty(profile.getLogin()) && !profile.isEmptyPassword();
    }

    public BaseMailboxContext getCopy() {
        return new BaseMailboxContext(this);
    }
}
