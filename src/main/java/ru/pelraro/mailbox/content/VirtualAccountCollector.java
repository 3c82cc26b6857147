/*
 * Presents a collector as an account entry. Its login and profile come from the owning mailbox
 * profile, while its virtual login and avatar come from the collector's own address. Switching to
 * it changes the data manager's account only when needed and always opens the collector's folder.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

public class VirtualAccountCollector extends VirtualAccount<Collector> {

    public VirtualAccountCollector(Collector collector) {
        super(collector);
    }

    @Override
    public String getLogin() {
        return getItem().getMailboxProfile().getLogin();
    }

    @Override
    public String getAvatarUrl(Context context, int avatarSize) {
        String email = getItem().getCollectorEmail();
        String icon = AvatarUrlCreator.createAvatarUrl(context, email, null, avatarSize);
        // For an address whose domain is not in the list, the collector email is appended as a
        // name parameter after a version parameter.
        return (!isKnownDomain(email)) ? (icon + "&version=4&name=" + email) : icon;
    }

    @Override
    public int getUnreadCount() {
        return getItem().getUnreadMessagesCount();
    }

    @Override
    public MailboxProfile getMailboxProfile() {
        return getItem().getMailboxProfile();
    }

    @Override
    public Long getCollectorId() {
        // The collector's folder id is what switchVirtualAccount later passes to setFolderId.
        return getItem().getCollectorFolderId();
    }

    @Override
    public boolean showVitrualText() {
        return true;
    }

    @Override
    public void switchVirtualAccount(DataManager dataManager) {
        // Pending requests are cancelled and the account changed only when the collector belongs
        // to another profile; otherwise just the folder changes.
        if (!dataManager.getMailboxContext().getProfile().equals(getMailboxProfile())) {
            RequestArbitor.getInstance().cancel();
            dataManager.setAccount(getMailboxProfile());
        }
        dataManager.setFolderId(getCollectorId());
    }

    private static String getDomain(String email) {
        int at = email.indexOf('@');
        if (at > -1) {
            // The substring keeps the '@', which is why the known-domain entries start with it.
            return email.substring(at);
        } else {
            return null;
        }
    }

    private static boolean isKnownDomain(String domain) {
        String[] knownDomains = {
                "@yandex.ru",
                "@rambler.ru"
        };
        // An email with no '@' gives a null domain, which the list does not contain, so it counts
        // as unknown.
        return Arrays.asList(knownDomains).contains(getDomain(domain));
    }

    @Override
    public String getVirtualLogin() {
        return getItem().getCollectorEmail();
    }
}
