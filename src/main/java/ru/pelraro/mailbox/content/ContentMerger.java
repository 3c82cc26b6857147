/*
 * Merges a freshly fetched, ordered list into locally stored data through a delegate that owns the
 * storage and the ordering. merge looks near each end of the incoming list for elements the store
 * already has, fetches the stored range between those anchors, and walks the two lists side by
 * side. Each position is reported as changed, unchanged, added or a run of deletions. While it
 * walks, the stored-range list is edited in place so that it lines up with the incoming positions.
 * Optional top and bottom trims drop stored data outside the incoming list, and every non-empty
 * merge is bracketed by onMergeStarted and onMergeCompleted.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "ContentMerger")
public class ContentMerger<T extends Identifier<?>, ID> {


    /**
     * Storage side of a merge. getCorrespondingRange must return the stored elements between two
     * anchors in the same order the comparator gives the incoming list, because the merger matches
     * them by position. The change callbacks default to doing nothing.
     */
    abstract public static class ContentMergerDelegate<T extends Identifier<?>, ID> {

        abstract public List<T> getCorrespondingRange(T topId, T bottom);


        public abstract long getWholeDatasetSize();

        abstract public int removeTop(T newTop);

        abstract public int removeBottom(T newBottom);

        public abstract boolean hasElement(T elementIn);

        public void onElementsDeleted(List<T> deleted, int index) { }

        public void onElementChanged(T oldElement, T newElement, int index) { }

        public void onElementAdded(T added, int index) { }

        public void onElementNotChanged(T inserted, int index) {

        }

        private final Comparator<T> mComparator;

        /**
         * The default comparator casts each element to Comparable, so a T that is not Comparable
         * fails with ClassCastException at the first compare.
         */
        @SuppressWarnings("UnusedDeclaration")
        public ContentMergerDelegate() {
            mComparator = new Comparator<T>() {
                @SuppressWarnings("unchecked")
                @Override
                public int compare(T lhs, T rhs) {
                    return ((Comparable<T>)(lhs)).compareTo(rhs);
                }
            };
        }

        public ContentMergerDelegate(Comparator<T> comparator) {
            mComparator = comparator;
        }

        public Comparator<T> getComparator() {
            return mComparator;
        }

        public void onMergeStarted() { }

        public void onMergeCompleted() { }
    }

    private static final Log LOG = Log.forClass(ContentMerger.class);

    private final boolean mMerged;

    private final ContentMergerDelegate<T, ID> mMergerDelegate;

    /**
     * When set, the merge asks the delegate to drop stored data before the first incoming element
     * or after the last one.
     */
    private final boolean mDeleteTopTail;
    private final boolean mDeleteBottomTail;

    public ContentMerger(boolean mDeleteTopTail, boolean mDeleteBottomTail, ContentMergerDelegate<T, ID> mergerDelegate) {
        mMerged = false;
        this.mDeleteTopTail = mDeleteTopTail;
        this.mDeleteBottomTail = mDeleteBottomTail;
        mMergerDelegate = mergerDelegate;
    }

    public boolean isMerged() {
        return false;
    }

    public ContentMergerDelegate<T, ID> getMergerDelegate() {
        return mMergerDelegate;
    }

    private List<T> removeTopTail(List<T> source, T end) {
        return removeUntilEq(source, end, 0);
    }

    /**
     * Removes elements from startIndex onward until one equals end or the list runs out, and
     * returns them in order; [a,b,c,d] with end c and start 0 returns [a,b] and leaves [c,d]. With
     * end null, nothing matches, so the whole tail is removed.
     */
    private List<T> removeUntilEq(List<T> source, T end, int startIndex) {
        List<T> result = new ArrayList<T>();
        while (source.size() > startIndex && !(source.get(startIndex).equals(end))) {
            result.add(source.remove(startIndex));
        }
        return result;
    }

    private List<T> removeBottomTail(List<T> source, int startIndex) {
        return removeUntilEq(source, null, startIndex);
    }

    /**
     * The element at index is always removed, so index must be below the size; removal then goes
     * on while the next element sorts before target. With ints [5,3,8], target 4 and index 0, it
     * returns [5,3] and leaves [8].
     */
    private List<T> removeEarlyMails(List<T> oldData,
                                        T target,
                                        int index) {
        List<T> result = new ArrayList<T>();

        do {

            result.add(oldData.remove(index));
        } while(oldData.size() > index && isBeforeEdge(oldData.get(index), target));

        return result;
    }

    /**
     * Возвращает true, если left находится с "большей" стороны от right,
     * то есть компаратор считает left больше right.
     */
    @SuppressWarnings("unchecked")
    protected boolean isAfter(T left, T right) {
        return mMergerDelegate.getComparator().compare(left, right) > 0;
    }

    private boolean isBeforeEdge(T left, T right) {
        return mMergerDelegate.getComparator().compare(left, right) < 0;
    }


    /**
     * With empty data only the tail trims run, receiving null, and the start and completion
     * callbacks are skipped; the result is true in that case.
     */
    public boolean merge(List<T> data) {
        boolean changed = true;
        if (data.size() == 0) {
            if (mDeleteTopTail) {
                mMergerDelegate.removeTop(null);
            }
            if (mDeleteBottomTail) {
                mMergerDelegate.removeBottom(null);
            }
        } else {

            try {
                mMergerDelegate.onMergeStarted();

                // Anchors are the first elements, searched from the top and from the bottom, that
                // the store already holds; each is null if none of the checked items is stored.
                T topEdge = hasEdgesLocally(data, true);
                T bottomEdge = hasEdgesLocally(data, false);

                List<T> corresponding;
                // Unless both anchors are found, the stored range is treated as empty, so every
                // incoming element is reported as added.
                if (topEdge != null && bottomEdge != null) {
                    corresponding = mMergerDelegate.getCorrespondingRange(topEdge, bottomEdge);
                } else {
                    corresponding = new ArrayList<T>();
                }

                outCollections(data, corresponding);

                changed = doMerge(data, corresponding);
                // Finding any anchor also counts as a change, even if doMerge reported none.
                changed = changed || (topEdge != null || bottomEdge != null);
            } finally {
                mMergerDelegate.onMergeCompleted();
            }
        }
        return changed;
    }

    /**
     * Checks indices 0 through min(size-1, 5), so up to six items; for size 10 the bottom search
     * checks indices 9 down to 4.
     */
    private T hasEdgesLocally(List<T> source, boolean topEdge) {
        T result = null;
        int maxItemsToCheck = 5;
        for (int i = 0; i <= Math.min(source.size() - 1, maxItemsToCheck); ++i) {
            T tryEdge = source.get(topEdge ? i : source.size() - i - 1);
            if (mMergerDelegate.hasElement(tryEdge)) {
                result = tryEdge;
                break;
            }
        }
        return result;
    }

    private static final <T> void outCollections(List<T> source, List<T> modified) {
        for (int i = 0; i < Math.max(source.size(), modified.size()); ++i) {
            T left = null;
            T right = null;
            if (source.size() > i) {
                left = source.get(i);
            }
            if (modified.size() > i) {
                right = modified.get(i);
            }
        }
    }

    private boolean doMerge(List<T> source, List<T> modified) {

        boolean isModified = false;


        if (mDeleteTopTail) {
            // The top trim receives the first incoming element as the new top edge.
            mMergerDelegate.removeTop(source.size() > 0 ? source.get(0) : null);
        }

        int i = 0;
        while(i < source.size()) {
            T left = source.get(i);
            T right = null;
            if (modified.size() > i) {
                right = modified.get(i);
                // Same id at the same position means the element was already stored, so it is
                // reported as changed or as not changed.
                if (left.getId().equals(right.getId())) {
                    if (!(left.equals(right))) {
                        isModified = true;
                        mMergerDelegate.onElementChanged(left, right, i);;
                    } else {
                        isModified = true;
                        mMergerDelegate.onElementNotChanged(left, i);
                    }
                } else {
                    // An incoming element that does not sort after the stored one is new and is
                    // inserted at i. Otherwise the stored elements that sort before it are
                    // deleted, and i is stepped back so the same incoming element is compared
                    // again with whatever now sits at i.
                    if (!isAfter(left, right)) {
                        addElement(modified, i, left);
                    } else {
                        isModified = true;
                        List<T> deleted = removeEarlyMails(modified, left, i);
                        mMergerDelegate.onElementsDeleted(deleted, i);
                        i--;
                    }
                }
            } else {
                // Past the end of the stored range, each remaining incoming element is appended.
                addElement(modified, Math.min(i, modified.size()), left);
            }
            i++;
        }
        if (mDeleteBottomTail) {
            mMergerDelegate.removeBottom(source.size() > 0 ? source.get(source.size() -1) : null);
        }

        // If no callback flagged a change, the result is true only when the stored count equals
        // the incoming size; 20 stored and 20 incoming gives true.
        return isModified ? isModified : mMergerDelegate.getWholeDatasetSize() - source.size() == 0;
    }

    private void addElement(List<T> modified, int i, T element) {
        // Inserting at i keeps the stored list aligned position-for-position with the incoming
        // list before the delegate is told.
        modified.add(i, element);
        mMergerDelegate.onElementAdded(element, i);
    }
}
