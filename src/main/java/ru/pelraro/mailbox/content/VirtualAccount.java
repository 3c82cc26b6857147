package ru.pelraro.mailbox.content;

import android.content.Context;

/**
 * Base for an entry in the account list, wrapping one item that is either a mailbox profile or a
 * collector. Subclasses map the item to a login, avatar and unread count, and switching makes the
 * data manager show that account.
 */
public abstract class VirtualAccount<T> {
    
    private final T item;
    
    protected VirtualAccount(T item) {
        this.item = item;
    }
    
    protected T getItem(){
        return item;
    }
    
    public boolean isCurrent(DataManager dataManager){
        // False when this account has no login; otherwise compares with the login of the data
        // manager's current profile.
        return getLogin() != null && getLogin().equals(dataManager.getMailboxContext().getProfile().getLogin());
    }
    
    /**
     * False here; the collector subclass overrides it to return true.
     */
    public boolean showVitrualText() {
        return false;
    }
    
    public abstract String getLogin();
    
    public abstract void switchVirtualAccount(DataManager dataManager);
    
    public abstract String getAvatarUrl(Context context, int avatarSize);

    public abstract int getUnreadCount();

    public abstract MailboxProfile getMailboxProfile();

    public abstract Long getCollectorId();

    public abstract String getVirtualLogin();

}
