/*
 * Applies cache operations, encoded as Message objects, to the wrapped ORMLite ObjectCache. The
 * message's what picks the operation and its obj carries a CacheOperationInfo with the class, ids
 * and item. A message either goes through the handler queue into handleMessage or is applied at
 * once by sendMessageBlocking; both paths end in performCoherence.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Handler;
import android.os.Message;

import com.j256.ormlite.dao.ObjectCache;

import java.util.Collection;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CacheHandler")
public class CacheHandler extends Handler {
    private final static Log LOG = Log.forClass(CacheHandler.class);

    /**
     * Operation codes stored in Message.what; they are distinct, so removeMessages can drop one
     * kind of pending operation and leave the others queued.
     */
    static final int MSG_PUT = 1;
    static final int MSG_REMOVE = 2;
    static final int MSG_CHANGE_ID = 3;
    static final int MSG_CLEAR = 4;
    static final int MSG_CLEAR_ALL = 5;

    final ObjectCache mUiCache;

    public CacheHandler(ObjectCache uiCache) {
        this.mUiCache = uiCache;
    }

    /**
     * Applies the message on the calling thread without queuing it; it calls performCoherence
     * directly, so an override of handleMessage is not consulted on this path.
     */
    public void sendMessageBlocking(Message msg) {
        performCoherence(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        performCoherence(msg);
    }

    private <T, ID> void performCoherence(Message msg) {
        // obj must be a CacheOperationInfo, otherwise this cast fails with ClassCastException.
        @SuppressWarnings("unchecked") CacheOperationInfo<T, ID> info = (CacheOperationInfo<T, ID>) msg.obj;
        performCoherence(info, msg.what);
    }

    @SuppressWarnings("unchecked")
    private <T, ID> void performCoherence(CacheOperationInfo<T, ID> info, int operationCode) {
        switch (operationCode) {
            case MSG_PUT:
                mUiCache.put(info.clazz, info.id, info.item);
                break;
            case MSG_REMOVE:
                // ids is filled only by the bulk constructor, so a MSG_REMOVE must be built with
                // it; each id is removed separately.
                for (ID id : info.ids) {
                    mUiCache.remove(info.clazz, id);
                }
                break;
            case MSG_CHANGE_ID:
                mUiCache.updateId(info.clazz, info.id, info.newId);
                break;
            case MSG_CLEAR:
                mUiCache.clear(info.clazz);
                break;
            case MSG_CLEAR_ALL:
                mUiCache.clearAll();
                break;
            default:
                throw new IllegalArgumentException("Unknown argument " + operationCode + ", " + info);
        }
    }

    /**
     * Payload of one operation: the first constructor fills item, id and newId and leaves ids
     * null, the bulk one fills only clazz and ids; for MSG_CLEAR_ALL clazz is null.
     */
    static final class CacheOperationInfo<T, ID> {
        private final T item;
        private final ID id;
        private final Class<T> clazz;
        private final ID newId;
        private final Collection<ID> ids;

        public CacheOperationInfo(T item, ID id, ID newId,
                                  Class<T> clazz) {
            this.item = item;
            this.id = id;
            this.newId = newId;
            this.clazz = clazz;
            ids = null;
        }

        public CacheOperationInfo(Class<T> clazz,
                                  Collection<ID> ids) {
            this.clazz = clazz;
            this.ids = ids;
            item = null;
            id = null;
            newId = null;
        }

        public T getItem() {
            return item;
        }

        public ID getId() {
            return id;
        }

        public Class<T> getClazz() {
            return clazz;
        }

        public ID getNewId() {
            return newId;
        }
    }
}
