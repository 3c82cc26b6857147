/*
 * Dispatches resource change and invalidation notices to registered observers by content type, and
 * can hold them back while a lock is open. Each Uri is mapped by the UriMapper to a type string,
 * and each observer whose type set holds that string gets onChanged or onInvalidated. Between
 * lockObservation and unlockObservation for a resolver id, notices are collected in a
 * ChangedUriBuffer instead. Unlocking folds the collected Uris into collection types and sends
 * each type once, with invalidation winning over change. setUriMapper must be called before any
 * notice or unlock, because the mapper is used without a null check.
 */
package ru.pelraro.mailbox.content.impl;

import android.annotation.SuppressLint;
import android.database.Observable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.pelraro.Log;

@Log.LogConfig(tag = "ResourceObservable", level = Log.Level.V)
public abstract class ResourceObservable extends Observable<ResourceObserver> {

    private static final Log LOG = Log.forClass(ResourceObservable.class);

    private UriMapper mUriMapper;
    /**
     * Shared by both notify methods and the lock pair. While any resolver id holds a lock, every
     * notice lands here instead of reaching observers.
     */
    private final ChangedUriBuffer mNotificationUriBuffer = new ChangedUriBuffer();

    /**
     * Immediate dispatch uses the exact type, so an item Uri reaches only observers of the item
     * type, while buffered Uris are folded into collection types later. On this path a Uri the
     * mapper cannot match throws IllegalArgumentException from getType.
     */
    public void notifyResourceChanged(Uri uri) {
        if (mNotificationUriBuffer.isBuffering()) {
            mNotificationUriBuffer.change(uri);
        } else {
            changedUri(getType(uri));
        }
    }

    public void notifyResourceInvalidated(Uri uri) {
        if (mNotificationUriBuffer.isBuffering()) {
            mNotificationUriBuffer.invalidate(uri);
        } else {
            invalidatedUri(getType(uri));
        }
    }

    protected String getType(Uri uri) {
        return mUriMapper.getContentType(uri);
    }

    /**
     * Calls nest per resolver id, so locking twice needs two unlocks before that id stops
     * buffering.
     */
    public void lockObservation(int resolverId) {
        mNotificationUriBuffer.start(resolverId);
    }

    public void unlockObservation(int resolverId) {
        // When stop reports that nothing was sent, the buffered sets are drained and dispatched.
        // Because they are drained on read, a later unlock with nothing new sends nothing.
        boolean notified = mNotificationUriBuffer.stop(resolverId);
        if (!notified) {
            notifyConsolidated(mNotificationUriBuffer.getChanged(), mNotificationUriBuffer.getInvalidated());
        }
    }

    /**
     * Example: changed {account/a/mail/5} and invalidated {account/a/mail} both fold to the dir
     * mail_message type, so its observers get one onInvalidated and no onChanged.
     */
    private void notifyConsolidated(final Set<Uri> changedUris, final Set<Uri> invalidatedUris) {

        Set<String> changedTypes = generalizeUris(changedUris);
        Set<String> invalidatedTypes = generalizeUris(invalidatedUris);

        for (String type : invalidatedTypes) {
            // Removing the type here keeps one that is both changed and invalidated from being
            // reported twice.
            changedTypes.remove(type);
            invalidatedUri(type);
        }
        for (String type : changedTypes) {
            changedUri(type);
        }
    }

    /**
     * Item types become their collection type, so several item Uris of one table collapse into one
     * entry. The per-type Uri sets are gathered, but only the key set is returned.
     */
    private Set<String> generalizeUris(final Set<Uri> uris) {
        Map<String, NotificationInfo> grouped = new HashMap<String, NotificationInfo>();

        for (Uri uri : uris) {
            String type = mUriMapper.getGeneralContentType(uri);
            NotificationInfo info = grouped.get(type);

            if (info == null) {
                grouped.put(type, new NotificationInfo(uri));
            } else {
                info.actualUris.add(uri);
            }
        }

        return grouped.keySet();
    }

    /**
     * The parameter holds a content type string, not a Uri. Observers are walked from the end of
     * the list, and each match is an exact string compare against that observer's type set.
     */
    public void changedUri(String uri) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            ResourceObserver observer = mObservers.get(i);
            Set<String> observerUris = observer.getObserverTypes();
            if (observerUris.contains(uri)) {
                observer.onChanged();
            }
        }
    }

    /**
     * Matches observers the same way as changedUri, but calls onInvalidated.
     */
    public void invalidatedUri(String uri) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            ResourceObserver observer = mObservers.get(i);
            Set<String> observerUris = observer.getObserverTypes();
            if (observerUris.contains(uri)) {
                observer.onInvalidated();
            }
        }
    }

    public void setUriMapper(UriMapper mapper) {
        mUriMapper = mapper;
    }

    private static class NotificationInfo {
        private final Set<Uri> actualUris = new HashSet<Uri>();

        public NotificationInfo(final Uri uri) {
            actualUris.add(uri);
        }
    }

    /**
     * Lock state for one resolver: a nesting count and whether it is buffering. With DEBUG on, it
     * also keeps a Throwable per start and stop call to capture their stack traces.
     */
    private static class NotificationBuffer {
        int mCounter = 0;
        boolean mBuffering = false;
        List<Throwable> startCalls = new ArrayList<Throwable>();
        List<Throwable> stopCalls = new ArrayList<Throwable>();


    }

    /**
     * Holds the pending Uris, split into invalidated and changed sets, plus one lock record per
     * resolver id kept in id order.
     */
    private static final class ChangedUriBuffer {
        private static final boolean DEBUG = true;

        private static final int INVALIDATE = 1;
        private static final int CHANGE = 2;

        @SuppressLint("UseSparseArrays")
        private final Map<Integer, Set<Uri>> mUris = new HashMap<Integer, Set<Uri>>();

        private final SortedMap<Integer, NotificationBuffer> mCounter = new TreeMap<Integer, NotificationBuffer>();

        /**
         * Buffering turns on at the first start for an id, and later starts only raise the count.
         */
        void start(final int resolverId) {
            NotificationBuffer notificationBuffer = mCounter.get(resolverId);
            if (notificationBuffer == null) {
                notificationBuffer = new NotificationBuffer();
                mCounter.put(resolverId, notificationBuffer);
            }

            if (notificationBuffer.mCounter == 0) {
                notificationBuffer.mBuffering = true;
            }
            notificationBuffer.mCounter++;
            if (DEBUG) {
                notificationBuffer.startCalls.add(new Throwable());
            }
        }

        /**
         * A stop for an id that never started changes nothing. When the count reaches zero,
         * buffering ends for that id and the debug traces are dropped, and then lower ids are
         * scanned in order up to the first one still buffering. Every path returns false.
         */
        boolean stop(final int resolverId) {
            NotificationBuffer notificationBuffer = mCounter.get(resolverId);
            if (notificationBuffer != null) {
                notificationBuffer.mCounter--;
                if (DEBUG) {
                    notificationBuffer.stopCalls.add(new Throwable());
                }
                if (notificationBuffer.mCounter == 0) {
                    notificationBuffer.mBuffering = false;
                    if (DEBUG) {
                        notificationBuffer.startCalls.clear();
                        notificationBuffer.stopCalls.clear();
                    }
                    SortedMap<Integer, NotificationBuffer> smallerBuffers = mCounter.headMap(resolverId);
                    Set<Integer> keySet = smallerBuffers.keySet();
                    for (Integer id : keySet) {
                        NotificationBuffer b = smallerBuffers.get(id);
                        if (b.mBuffering) {
                            break;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * True while any resolver id is buffering, so one lock holds back notices for every
         * caller.
         */
        boolean isBuffering() {
            for (Integer i : mCounter.keySet()) {
                NotificationBuffer not = mCounter.get(i);
                if (not != null && not.mBuffering) {
                    return true;
                }
            }

            return false;
        }

        void invalidate(final Uri uri) {
            putUriToBuffer(uri, INVALIDATE);
        }

        void change(final Uri uri) {
            putUriToBuffer(uri, CHANGE);
        }

        /**
         * Each kind has its own HashSet, which drops duplicate Uris, so a notice repeated during a
         * lock is sent once.
         */
        void putUriToBuffer(final Uri uri, final int type) {
            Set<Uri> uriSet = mUris.get(type);
            if (uriSet == null) {
                uriSet = new HashSet<Uri>();
                mUris.put(type, uriSet);
            }

            uriSet.add(uri);
        }

        /**
         * A draining read: the set is handed over and its slot is set to null, so the next call
         * starts from a new empty set. It never returns null.
         */
        Set<Uri> getInvalidated() {
            Set<Uri> invalidateUris = mUris.get(INVALIDATE);
            if (invalidateUris != null) {
                mUris.put(INVALIDATE, null);
            }

            return invalidateUris == null ? new HashSet<Uri>() : invalidateUris;
        }

        Set<Uri> getChanged() {
            Set<Uri> changeUris = mUris.get(CHANGE);
            if (changeUris != null) {
                mUris.put(CHANGE, null);
            }

            return changeUris == null ? new HashSet<Uri>() : changeUris;
        }
    }

}
