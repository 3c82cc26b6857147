/*
 * A ListView that wraps its adapter in a QuickActionsAdapter so that rows can open quick-action
 * panels, and tracks one open row. onOpened closes the previously open visible row before it
 * records the new position, and onClosed or dismissCurrentAction clear it. The positions it tracks
 * do not count header views and are mapped to child indexes through getViewAtPosition. It also
 * keeps ViewGroup's private touch target across layouts by reading and writing it through
 * reflection, choosing the field and the target type by API level. A ViewCache of inflated views
 * goes to the wrapper as its recycler and is emptied on detach.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.ListView;

import ru.pelraro.Log;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.mailbox.MailQueryFactory;

@Log.LogConfig(level = Log.Level.V, tag = "QAListView")
public class QAListView extends ListView implements QuickActionView.QuickActionListener {

    /**
     * Marks that no row is open; selectedPosition holds this value until onOpened is called.
     */
    public static final int NO_POSITION = -1;
    private static final Log LOG = Log.forClass(QAListView.class);
    /**
     * Recycler for quick-action views with a prefill count of 10, passed to each
     * QuickActionsAdapter built in setAdapter.
     */
    private final ViewCache viewCache = new ViewCache(10);
    private ListAdapter adapter;
    private int selectedPosition = NO_POSITION;
    /**
     * Coordinates of the last ACTION_DOWN seen by onInterceptTouchEvent, used to find the row
     * whose touch target must be restored.
     */
    private int touchX;
    private int touchY;
    /**
     * Set when a layout starts while a touch target exists, and cleared once dispatchTouchEvent
     * has restored one.
     */
    private boolean touchTargetPending;
    private QuickActionsAdapter quickActionAdapter;
    private MailQueryFactory mailboxListener;

    public QAListView(Context context) {
        this(context, null);
    }

    public QAListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QAListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout may clear the touch target, so recording that one existed lets dispatchTouchEvent
        // rebuild it for the gesture in progress.
        if (getTouchTarget() != null) {
            touchTargetPending = true;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // After a layout the touch target may have been cleared; on the next event it is rebuilt
        // from the child under the last ACTION_DOWN point, using that point's position minus the
        // header count as the view index.
        if ((getTouchTarget() == null) && touchTargetPending) {
            int position = pointToPosition(touchX, touchY);
            if (position != INVALID_POSITION) {
                setTouchTarget(getViewAtPosition(position - getHeaderViewsCount()));
                touchTargetPending = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Reads the field chosen by getTouchTargetField; any reflection failure is printed and yields
     * null, which dispatchTouchEvent treats as no target.
     */
    private Object getTouchTarget() {
        try {
            final Field field = getTouchTargetField();
            return field != null ? field.get(this) : null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setTouchTarget(View actionView) {
        try {
            final Field field = getTouchTargetField();
            if (field != null)
                field.set(this, obtainTouchTarget(actionView));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the view in the form the field expects: from API 11 a ViewGroup$TouchTarget made by
     * its static obtain(View, int) with -1, and up to API 10 the view itself.
     */
    private Object obtainTouchTarget(View actionView) {
        Class<?> clazz;
        if (Build.VERSION.SDK_INT > 10) {
            Class<?>[] classes = ViewGroup.class.getDeclaredClasses();
            for (int i = 0; i < classes.length; ++i) {
                clazz = classes[i];
                if (clazz.getName().indexOf("ViewGroup$TouchTarget") >= 0) {
                    try {
                        Method method = clazz.getDeclaredMethod("obtain", View.class, int.class);
                        method.setAccessible(true);
                        return method.invoke(null, actionView, -1);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when no matching nested class was found or its obtain call failed, so
            // the field is set to null.
            actionView = null;
        }
        return actionView;
    }

    // ViewGroup's private touch target field: mMotionTarget up to API 10, mFirstTouchTarget after
    private Field getTouchTargetField() {
        Field field = null;
        try {
            if (Build.VERSION.SDK_INT <= 10) {
                field = ViewGroup.class.getDeclaredField("mMotionTarget");
            } else {
                field = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
            }
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return field;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // The wrapper gets the mailboxListener reference held at this moment, so
        // setMailboxListener must be called before setAdapter for the wrapper to receive it; the
        // unwrapped adapter stays available from getSourceAdapter.
        quickActionAdapter = new QuickActionsAdapter(adapter, getContext(), this, viewCache, mailboxListener);
        super.setAdapter(quickActionAdapter);
    }

    public ListAdapter getSourceAdapter() {
        return adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchX = (int) ev.getX();
            touchY = (int) ev.getY();
        }
        boolean res = super.onInterceptTouchEvent(ev);
        // Precedence makes this (source adapter set and isMoreAvailable()) or res, so the list
        // intercepts every gesture while the adapter reports more items; the cast requires the
        // source adapter to be an EndlessAdapter.
        return adapter != null && ((EndlessAdapter) adapter).isMoreAvailable() && !res || res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onOpened(int position) {
        // Closes the previously open row only if it is still a visible child; an off-screen row is
        // just replaced as the selection.
        if (selectedPosition != NO_POSITION && getViewAtPosition(selectedPosition) != null) {
            ((QuickActionView) getViewAtPosition(selectedPosition)).animateClose();
        }
        selectedPosition = position;
    }

    @Override
    public void onClosed(int position) {
        // A close reported by any other row leaves the current selection untouched.
        if (selectedPosition == position) {
            selectedPosition = NO_POSITION;
        }
    }

    public void dismissCurrentAction() {
        if (selectedPosition != NO_POSITION) {
            if (getViewAtPosition(selectedPosition) != null && getViewAtPosition(selectedPosition) instanceof QuickActionView) {
                ((QuickActionView) getViewAtPosition(selectedPosition)).animateClose();
            }
            selectedPosition = NO_POSITION;
        }
    }

    public void dismissActionAt(int index) {
        // Converts a list index that counts headers into the header-less position used by
        // getViewAtPosition; the view there must be a visible QuickActionView, and it is told to
        // settleOpen.
        final int position = index - getHeaderViewsCount();
        ((QuickActionView) getViewAtPosition(position)).settleOpen();
    }

    private View getViewAtPosition(int position) {
        // Maps a header-less position to a child index: with 1 header and first visible position
        // 3, position 4 gives 4 - (3 - 1) = 2; a position outside the visible children returns
        // null.
        int index = position - (getFirstVisiblePosition() - getHeaderViewsCount());
        View resView = null;
        if (index >= 0 && index < getChildCount()) {
            getChildAt(index);
            resView = getChildAt(index);
        }
        return resView;
    }

    public static interface ViewRecycler {

        public abstract View obtain();

        public abstract void setLayoutResource(int position);

        public abstract void recycle(View v);

        public abstract boolean hasAvailable();
    }

    /**
     * Pool of views inflated from layoutResource; capacity sets only the prefill count, and
     * recycle adds views without a limit.
     */
    private class ViewCache implements ViewRecycler {
        private final List<View> cache;
        private final int capacity;
        private int layoutResource;

        public ViewCache(int size) {
            cache = new ArrayList<View>(size);
            capacity = size;
        }

        @Override
        public View obtain() {
            // Hands out the oldest pooled view, or inflates a new one without a parent when the
            // pool is empty.
            return cache.size() >= 1 ? cache.remove(0) : createView();
        }

        @Override
        public void recycle(View v) {
            cache.add(v);
        }

        @Override
        public void setLayoutResource(int res) {
            // The resource is stored first because prefill inflates from it; each call adds
            // capacity new views on top of any already pooled.
            layoutResource = res;
            prefill(capacity);
        }

        private void prefill(int count) {
            for (int i = 0; i < count; ++i) {
                cache.add(createView());
            }
        }

        private View createView() {
            return LayoutInflater.from(getContext()).inflate(layoutResource, null, false);
        }

        private void clearCache() {
            cache.clear();
        }

        @Override
        public boolean hasAvailable() {
            return cache.size() > 0;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pooled views when leaving the window; later obtain calls inflate fresh ones.
        viewCache.clearCache();
        super.onDetachedFromWindow();
    }

    public void setMailboxListener(MailQueryFactory mailboxListener) {
        this.mailboxListener = mailboxListener;
    }
}
