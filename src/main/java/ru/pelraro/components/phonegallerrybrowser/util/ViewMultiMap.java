package ru.pelraro.components.phonegallerrybrowser.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The views bound to each key, so a result arriving for a key reaches all of them.
 */
public class ViewMultiMap<K, V> {

    private final Map<K, Set<V>> map = new HashMap<K, Set<V>>();

    /**
     * The set keeps one entry when the same view is bound twice; nothing here unbinds a view.
     */
    public void put(K key, V view) {
        Set<V> views = map.get(key);
        if (views == null) {
            views = new HashSet<V>();
            map.put(key, views);
        }
        views.add(view);
    }

    /** Null when nothing was bound to the key. */
    public Set<V> get(K key) {
        return map.get(key);
    }
}
