/*
 * Passes every adapter query through to one wrapped ListAdapter, so subclasses can change single
 * behaviours by overriding one method. Changes and invalidations of the wrapped adapter reach this
 * adapter's own observers through an observer attached in the constructor.
 */
package ru.pelraro.fragments.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class ListAdapterWrapper extends BaseAdapter {

    private ListAdapter wrapped = null;

    public ListAdapterWrapper(ListAdapter wrapped) {
        this.wrapped = wrapped;
        // createObserver runs from the constructor, before a subclass's own fields are set, so
        // overrides must not depend on them.
        wrapped.registerDataSetObserver(createObserver());
    }

    protected DataSetObserver createObserver() {
        return new WrapperDataObserver();
    }

    public Object getItem(int position) {
        return (wrapped.getItem(position));
    }

    public int getCount() {
        return (wrapped.getCount());
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return (wrapped.getView(position, convertView, parent));
    }

    public long getItemId(int position) {
        return (wrapped.getItemId(position));
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    /**
     * Re-raises each event of the wrapped adapter on the wrapper, so lists bound to the wrapper
     * refresh.
     */
    public class WrapperDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            ListAdapterWrapper.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            ListAdapterWrapper.this.notifyDataSetInvalidated();
        }
    }
}
