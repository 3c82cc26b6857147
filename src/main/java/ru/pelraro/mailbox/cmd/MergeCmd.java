/*
 * Generic command that merges a list of records into a database table through an AsyncDbHandler.
 * The subclass supplies the ContentMergerDelegate, which the constructor wraps in a ContentMerger.
 * onExecute runs this object as a blocking custom request. Its request method hands the stored
 * list to the merger and returns the boolean outcome, which onExecute keeps in merged.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;

public abstract class MergeCmd<T extends Identifier<?>, ID> extends Command implements AsyncDbHandler.CustomRequest<T, ID> {

    private final List<T> items;
    private final Dao<T, ID> dao;
    private final AsyncDbHandler handler;
    private final ContentMerger<T, ID> merger;
    private boolean merged;

    /**
     * Calls createMergerDelegate before any subclass fields are assigned. It then sorts the
     * caller's list in place with the delegate's comparator, so the list passed in is reordered.
     */
    public MergeCmd(AsyncDbHandler handler, Dao<T, ID> dao, List<T> items, boolean deleteFromEnd, boolean deleteFromStart) {
        this.handler = handler;
        this.dao = dao;
        merger = new ContentMerger<>(deleteFromEnd, deleteFromStart, createMergerDelegate());
        Collections.sort(items, merger.getMergerDelegate().getComparator());
        this.items = items;
    }

    public MergeCmd(AsyncDbHandler handler, Dao<T, ID> dao, List<T> items) {
        this(handler, dao, items, false, false);
    }

    @Override
    protected void onExecute() {
        try {
            AsyncDbHandler.CommonResponse commonResponse = handler.customRequestBlocking(dao, this);
            if (commonResponse.isFailed()) {
                throw new RuntimeException("Merge to DB failed", commonResponse.getError());
            }
            merged = (Boolean) commonResponse.getObj();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) {
        return mergeRequest(dao);
    }

    private AsyncDbHandler.CommonResponse<T, ID> mergeRequest(Dao<T, ID> dao) {
        boolean merged = mergeItems(items);
        return new AsyncDbHandler.CommonResponse<>(merged);
    }

    private boolean mergeItems(List<T> items) {
        return merger.merge(this.items);
    }

    /**
     * False until onExecute has received a merge result of true.
     */
    public boolean isMerged() {
        return merged;
    }

    public Dao<T, ID> getDao() {
        return dao;
    }

    protected abstract ContentMerger.ContentMergerDelegate<T, ID> createMergerDelegate();
}
