/*
 * Test subclass of ResourceObservable that logs every notify, lock and URI event and then passes
 * it to the base class. The URI strings given to changedUri and invalidatedUri are also kept in a
 * Stat object, so a test can check which resources were reported and clear the record between
 * steps with resetStat.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.UriMapper;

public class TestResourceObservable extends ResourceObservable {

    private static final String LOG_TAG = "ResObservable";
    Stat mStatistics = new Stat();

    public TestResourceObservable() {
        // A fresh UriMapper is set on construction for the base class to use.
        setUriMapper(new UriMapper());
    }

    @Override
    public void notifyResourceChanged(Uri uri) {
        Log.d(LOG_TAG, "notify changed " + uri);
        super.notifyResourceChanged(uri);
    }

    @Override
    public void notifyResourceInvalidated(Uri uri) {
        Log.d(LOG_TAG, "notify invalidated " + uri);
        super.notifyResourceInvalidated(uri);
    }

    @Override
    public void lockObservation(int id) {
        Log.d(LOG_TAG, "lock " + id);
        super.lockObservation(id);
    }

    @Override
    public void unlockObservation(int id) {
        Log.d(LOG_TAG, "notify unlock " + id);
        super.unlockObservation(id);
    }

    @Override
    public void changedUri(String uri) {
        Log.d(LOG_TAG, "change uri " + uri);
        // Recorded before calling the base class, so the entry exists even if the base call
        // throws.
        mStatistics.changed.add(uri);
        super.changedUri(uri);
    }

    @Override
    public void invalidatedUri(String uri) {
        Log.d(LOG_TAG, "invalidate uri " + uri);
        mStatistics.invalidated.add(uri);
        super.invalidatedUri(uri);
    }

    /**
     * Clears both lists in place; the Stat object itself is kept.
     */
    public void resetStat() {
        mStatistics.changed.clear();
        mStatistics.invalidated.clear();
    }

    /**
     * Holds the recorded URIs in arrival order, duplicates included.
     */
    static final class Stat {

        final List<String> changed = new ArrayList<String>();
        final List<String> invalidated = new ArrayList<String>();

        public Stat() {
        }

        boolean changedEmpty() {
            return changed.isEmpty();
        }

        boolean invalidatedEmpty() {
            return invalidated.isEmpty();
        }
    }

}
