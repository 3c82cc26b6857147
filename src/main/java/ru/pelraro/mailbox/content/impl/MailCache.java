/*
 * Implements ORMLite's ObjectCache by routing each call, by entity class, to one of five per-type
 * caches held in a concurrent map. Each per-type cache returns the content Uri touched by a
 * change, and this class forwards it to the ResourceObservable. Puts and id updates are sent as
 * changed; removes and clears are sent as invalidated. The package-private getters give other
 * classes typed access to the same cache instances that ORMLite fills.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import com.j256.ormlite.dao.ObjectCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.AccountCache;
import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.CollectorCache;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.SessionCache;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Кеш объектов почтового ящика, разделенный по типам.
 * Все методы обертки отосланы на one2one на мапу
 * 
 */
class MailCache implements ObjectCache {

    /**
     * Entity classes this cache accepts. clearAll and sizeAll walk this set, so every class listed
     * here must also get a cache in initCache.
     */
    private final static Set<Class<?>> sClasses = new HashSet<Class<?>>() {
        private static final long serialVersionUID = -5900103594866552299L;
    {
        add(MailBoxFolder.class);
        add(MailMessage.class);
        add(MailboxProfile.class);
        add(Session.class);
        add(Filter.class);
    }};

    private final MailboxContext mContext;
    private final ConcurrentHashMap<Class<?>, Cache<?, ?>> mObjects;
    private final ResourceObservable mObservable;

    public MailCache(MailboxContext context, ResourceObservable observable) {
        mContext = context;
        mObservable = observable;
        mObjects = new ConcurrentHashMap<Class<?>, Cache<?, ?>>();
        // Fills the map once; no other code adds entries, so the set of per-type caches is fixed
        // after construction.
        initCache();
    }
    
    @Override
    public <T> void registerClass(Class<T> clazz) {
        // Rejects any class outside sClasses up front, since the other calls would find no cache
        // for it in the map.
        if (!sClasses.contains(clazz)) {
            throw new IllegalArgumentException("Unsupported class for mailbox cache " + clazz);
        }
    }
    
    private void initCache() {
        mObjects.put(MailBoxFolder.class, new FoldersCache(mContext));
        mObjects.put(MailMessage.class, new MailMessageCacheMap(mContext));
        mObjects.put(MailboxProfile.class, new AccountCache());
        mObjects.put(Session.class, new SessionCache(mContext));
        mObjects.put(Filter.class, new FiltersCache(mContext));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, ID> T get(Class<T> clazz, ID id) {
        // Precondition: clazz must be one of the registered classes; otherwise the map returns
        // null and the call fails on it.
        Cache<T, ID> idCache = (Cache<T, ID>) mObjects.get(clazz);
        return idCache.get(id);
    }

    @Override
    public <T, ID> void put(Class<T> cl, ID id, T object) {
        @SuppressWarnings("unchecked")
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(cl);
        final Uri modified = cache.put(id, object);
        mObservable.notifyResourceChanged(modified);
    }

    @Override
    public <T, ID> void remove(Class<T> cl, ID id) {
        @SuppressWarnings("unchecked")
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(cl);
        final Uri changed = cache.remove(id);
        mObservable.notifyResourceInvalidated(changed);
    }

    @Override
    public <T, ID> T updateId(Class<T> cl, ID oldId, ID newId) {
        @SuppressWarnings("unchecked")
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(cl); //TODO: unsafety
        // Moves the object from oldId to newId. The Uri returned by remove is dropped, and only
        // the put Uri is announced as changed. If oldId is absent, nothing happens and null is
        // returned.
        T obj = cache.get(oldId);
        if (obj != null) {
            cache.remove(oldId);
            final Uri modified = cache.put(newId, obj);
            mObservable.notifyResourceChanged(modified);
        }
        return obj;
    }

    @Override
    public <T> void clear(Class<T> cl) {
        Cache<T, ?> cache = getTypeCache(cl);
        final Uri cleared = cache.clear();
        mObservable.notifyResourceInvalidated(cleared);
    }

    @Override
    public void clearAll() {
        // Clears every per-type cache and sends one invalidation for each class, five in all.
        for (Class<?> cl : sClasses) {
            Cache<?, ?> cache = mObjects.get(cl);
            final Uri cleared = cache.clear();
            mObservable.notifyResourceInvalidated(cleared);
        }
    }

    @Override
    public <T> int size(Class<T> clazz) {
        Cache<T, ?> cache = getTypeCache(clazz);
        return cache.size();
    }

    @Override
    public int sizeAll() {
        int res = 0;
        for (Class<?> cl : sClasses) {
            Cache<?, ?> cache = mObjects.get(cl);
            res += cache.size();
        }
        return res;
    }
    
    /** HardCoded access to cached objects by type */

    MailMessageCacheMap getMailHeadersCache() {
        return getTypeCache(MailMessage.class);
    }

    FoldersCache getFoldersCache() {
        return getTypeCache(MailBoxFolder.class);
    }

    AccountCache getAccountsCache() {
        return getTypeCache(MailboxProfile.class);
    }

    FiltersCache getFiltersCache() {
        return getTypeCache(Filter.class);
    }

    SessionCache getSessionsCache() {
        return getTypeCache(Session.class);
    }

    CollectorCache getCollectorsCache() {
        return getTypeCache(Collector.class);
    }

    @SuppressWarnings("unchecked")
    private <D extends Cache<T, ?>, T> D getTypeCache(Class<T> clazz) {
        return (D) mObjects.get(clazz);
    }
}
