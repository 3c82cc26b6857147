/*
 * Presents a mailbox profile directly as an account entry, passing login, avatar and unread count
 * through to the profile. Switching always cancels pending requests, sets this profile as the
 * account and resets the folder to 0.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.mailbox.net.RequestArbitor;

public class VirtualAccountMailboxProfile extends VirtualAccount<MailboxProfile> {

    public VirtualAccountMailboxProfile(MailboxProfile profile) {
        super(profile);
    }

    @Override
    public String getLogin() {
        return getItem().getLogin();
    }

    @Override
    public String getAvatarUrl(Context context, int avatarSize) {
        return getItem().getAvatarUrl(context, avatarSize);
    }

    @Override
    public int getUnreadCount() {
        return getItem().getUnreadCount();
    }

    @Override
    public MailboxProfile getMailboxProfile() {
        return getItem();
    }

    @Override
    public Long getCollectorId() {
        // Zero stands for the profile with no collector and matches the folder id set in
        // switchVirtualAccount.
        return 0L;
    }

    @Override
    public void switchVirtualAccount(DataManager dataManager) {
        // Cancels pending requests every time, even when this profile is already current, unlike
        // the collector version.
        RequestArbitor.getInstance().cancel();
        dataManager.setAccount(getMailboxProfile());
        dataManager.setFolderId(0L);
    }

    @Override
    public String getVirtualLogin() {
        return getItem().getLogin();
    } 

}
