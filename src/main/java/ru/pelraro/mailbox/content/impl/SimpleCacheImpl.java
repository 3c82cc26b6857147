/*
 * Keeps items in a HashMap keyed by id and answers filtered, sorted queries over them. The
 * mutating methods return null instead of a notification Uri. getElements checks each stored value
 * against a SelectCondition and sorts the matches by their natural order.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleCacheImpl<T extends Comparable<T>, ID> implements Cache<T, ID> {

    private Map<ID, T> mItems = new HashMap<ID, T>();

    @Override
    public Uri put(ID id, T item) {
        mItems.put(id, item);
        return null;
    }

    @Override
    public T get(ID id) {
        return mItems.get(id);
    }

    @Override
    public Uri remove(ID id) {
        mItems.remove(id);
        return null;
    }

    @Override
    public Uri clear() {
        mItems.clear();
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    /**
     * Hands out the live map, so changes a subclass makes show up in every later call.
     */
    protected Map<ID, T> getItems() {
        return mItems;
    }

    public List<T> getElements(SelectCondition<T> cond) {
        List<T> list = new ArrayList<T>();
        for (ID id : mItems.keySet()) {
            T element = mItems.get(id);
            if (cond.suits(element)) {
                list.add(element);
            }
        }
        Collections.sort(list);
        return list;
    }

    public interface SelectCondition<T> {
        boolean suits(T item);
    }

}
