/*
 * Implements ORMLite's ObjectCache as per-class synchronized maps and mirrors put, remove,
 * updateId, clear and clearAll into a second cache by sending CacheHandler messages. On the main
 * thread the mirror is updated before the call returns; on other threads the message is queued to
 * the handler. Reads come only from the local maps.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Looper;
import android.os.Message;

import com.j256.ormlite.dao.ObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.RawId;

@Log.LogConfig(level = Log.Level.V, tag = "DoubledObjectCache")
public class DoubledObjectCache implements ObjectCache {
    private final static Log LOG = Log.forClass(DoubledObjectCache.class);

    /**
     * One map per entity class, keyed by id, created lazily by getTypeCache.
     */
    private final ConcurrentHashMap<Class<?>, Map<?, ?>> mObjects;
    private final CacheHandler mUiCacheHandler;

    public DoubledObjectCache(CacheHandler uiCacheHandler) {
        mUiCacheHandler = uiCacheHandler;
        mObjects = new ConcurrentHashMap<Class<?>, Map<?, ?>>();
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        getTypeCache(clazz);
    }

    public <T, ID> Collection<T> getAll(Class<T> clazz) {
        // Returns the live values view of the class's synchronized map, not a copy, so it reflects
        // later changes.
        return this.<T, ID>getTypeCache(clazz).values();
    }

    @Override
    public <T, ID> T get(Class<T> clazz, ID id) {
        return this.<T, ID>getTypeCache(clazz).get(id);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        getTypeCache(clazz).put(id, data);
        sendMessage(clazz, data, id, null, CacheHandler.MSG_PUT);
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        getTypeCache(clazz).remove(id);
        // A single removal is sent as a one-element bulk message, the form MSG_REMOVE expects.
        sendBulkMessage(clazz, Arrays.asList(id), CacheHandler.MSG_REMOVE);
    }

    @Override
    public <T, ID> T updateId(Class<T> clazz, ID currentId, ID newId) {
        // Example: updateId(c, 1, 7) makes get(c, 7) return what was stored under 1; a missing
        // currentId stores null under newId.
        Map<ID, T> cache = this.<T, ID>getTypeCache(clazz);
        T value = cache.get(currentId);
        cache.put(newId, value);
        sendMessage(clazz, null, currentId, newId, CacheHandler.MSG_CHANGE_ID);
        return value;
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        getTypeCache(clazz).clear();
        sendMessage(clazz, null, null, null, CacheHandler.MSG_CLEAR);
    }

    @Override
    public void clearAll() {
        // Empties each type's map but keeps the maps themselves, then sends one MSG_CLEAR_ALL with
        // a null class.
        for (Map<?, ?> typeCache : mObjects.values()) {
            typeCache.clear();
        }
        sendMessage(null, null, null, null, CacheHandler.MSG_CLEAR_ALL);
    }

    @Override
    public <T> int size(Class<T> clazz) {
        return getTypeCache(clazz).size();
    }

    @Override
    public int sizeAll() {
        int result = 0;
        for (Map<?, ?> typeCache : mObjects.values()) {
            result += typeCache.size();
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private <T, ID> Map<ID, T> getTypeCache(Class<T> clazz) {
        // Lookup and insert run under this object's lock, so two threads asking for a new class
        // get the same map.
        synchronized (this) {
            Map<ID, T> returnValue = (Map<ID, T>) mObjects.get(clazz);
            if (returnValue == null) {
                returnValue = Collections.synchronizedMap(new HashMap<ID, T>());
                mObjects.put(clazz, returnValue);
            }
            return returnValue;
        }
    }

    <T extends RawId<ID>, ID> void remove(Class<T> clazz, Collection<T> ts) {
        // Bulk removal for purged items: ids come from getGeneratedId, and no message is sent to
        // the UI cache.
        List<ID> ids = new ArrayList<ID>();
        for (T t : ts) {
            ids.add(t.getGeneratedId());
        }
        synchronized (this) {
            Map<ID, T> cache = getTypeCache(clazz);
            for (ID id : ids) {
                cache.remove(id);
            }
        }
    }

    private <ID, T> void sendMessage(Class<T> clazz, T item, ID id, ID newId, int messageType) {
        Message msg = Message.obtain();
        msg.what = messageType;
        msg.obj = new CacheHandler.CacheOperationInfo<T, ID>(item, id, newId, clazz);
        performSendingMessage(msg);
    }

    private <ID, T> void sendBulkMessage(Class<T> clazz, Collection<ID> ids, int messageType) {
        Message msg = Message.obtain();
        msg.what = messageType;
        msg.obj = new CacheHandler.CacheOperationInfo<T, ID>(clazz, ids);
        performSendingMessage(msg);
    }

    private void performSendingMessage(Message msg) {
        // On the main thread the UI cache is updated before the call returns; from other threads
        // the message is queued on the handler.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mUiCacheHandler.sendMessageBlocking(msg);
        } else {
            mUiCacheHandler.sendMessage(msg);
        }
    }

    void clearAllUiMessages() {
        // Drops queued puts, id changes and removals; pending MSG_CLEAR and MSG_CLEAR_ALL stay
        // queued, and operations already applied on the main thread are unaffected.
        mUiCacheHandler.removeMessages(CacheHandler.MSG_PUT);
        mUiCacheHandler.removeMessages(CacheHandler.MSG_CHANGE_ID);
        mUiCacheHandler.removeMessages(CacheHandler.MSG_REMOVE);
    }
}
