/*
 * Wraps another ListAdapter and forwards every query to it, so a subclass can override single
 * methods and inherit the rest. The constructor subscribes to the wrapped adapter, and each
 * onChanged or onInvalidated it sends is re-sent to this wrapper's own observers, so views bound
 * to the wrapper refresh when the source data changes.
 */
package ru.pelraro.components.phonegallerrybrowser.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Проксирует все изменения в датасете и вызовы
 * на свой `адаптер` который получает в конструкторе
 * .
 */
public class ListAdapterWrapper<T extends ListAdapter> extends BaseAdapter {
    private T adapter = null;

    /**
     * The source must be non-null, since the observer registration right after dereferences it.
     */
    public ListAdapterWrapper(T source) {
        this.adapter = source;

        this.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ListAdapterWrapper.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                ListAdapterWrapper.this.notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public Object getItem(int i) {
        return this.adapter.getItem(i);
    }

    @Override
    public int getCount() {
        return this.adapter.getCount();
    }

    @Override
    public int getViewTypeCount() {
        return this.adapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int i) {
        return this.adapter.getItemViewType(i);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return this.adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int i) {
        return this.adapter.isEnabled(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return this.adapter.getView(i, view, viewGroup);
    }

    @Override
    public long getItemId(int i) {
        return this.adapter.getItemId(i);
    }

    /**
     * Returns the wrapped adapter with its concrete type T, so callers need no cast.
     */
    public T getAdapter() {
        return this.adapter;
    }
}
