package com.google.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The data layer is a place where the data is stored and collected. This class provides a set of
 * convenience methods for handling the data structure, a map whose values may be primitives,
 * lists or other maps with the similar structure.
 *
 */
public class DataLayer {

  /**
   * The protocol for receiving notifications about pushing events.
   */
  interface DataLayerListener {

    /**
     * Called whenever a new map is pushed to the data layer.
     *
     * @param map the map that was pushed.
     */
    public void onPush(Map<Object, Object> map);

  }

  static final int MAX_DEPTH = 500;
  public static final Object NO_VALUE = new Object();

  private final ConcurrentHashMap<DataLayerListener, Integer> listeners =
      new ConcurrentHashMap<DataLayerListener, Integer>();
  private final Map<Object, Object> dataModel = new HashMap<Object, Object>();
  private final ReentrantLock lock = new ReentrantLock();
  private final LinkedList<Map<Object, Object>> pendingMaps =
      new LinkedList<Map<Object, Object>>();

  DataLayer() {
  }

  /**
   * Adds an event to the data layer.
   *
   * @param eventName the id of the event.
   * @param eventValue the data of the event, could be a map where the keys are strings and the
   *     values are either primitives or maps with similar structure.
   */
  public void push(Object eventName, Object eventValue) {
    push(buildNestedMap(eventName, eventValue));
  }

  /**
   * Writes a map to the data layer.
   *
   * @param map the map to merge into the data layer.
   */
  public void push(Map<Object, Object> map) {
    lock.lock();
    try {
      pendingMaps.offer(map);
      // A push made from inside a listener re-enters the lock with a hold count above 1. It is
      // only queued there, and the outer drain applies it in order, so nested pushes never
      // recurse.
      if (lock.getHoldCount() == 1) {
        drainQueue();
      }
    } finally {
      lock.unlock();
    }
  }

  private void drainQueue() {
    int iterations = 0;
    Map<Object, Object> map;
    while ((map = pendingMaps.poll()) != null) {
      applyMap(map);

      // Stops after more than 500 maps in one drain, which means listeners kept pushing. The rest
      // of the queue is dropped and an exception is thrown to the original caller.
      if (++iterations > MAX_DEPTH) {
        pendingMaps.clear();
        throw new RuntimeException("Seems like an infinite loop of pushing to the data layer");
      }
    }
  }

  private void applyMap(Map<Object, Object> map) {
    synchronized (dataModel) {
      for (Object mapKey : map.keySet()) {
        // Each top-level key is expanded by its dots, so pushing {"a.b": 1} merges as {a: {b: 1}}.
        Map<Object, Object> mapValue = buildNestedMap(mapKey, map.get(mapKey));
        mergeMaps(mapValue, dataModel);
      }
    }
    // Listeners are called outside the dataModel monitor but still under the push lock, and they
    // receive the map as it was pushed, not expanded.
    notifyListeners(map);
  }

  /**
   * Reads a value from the data layer.
   *
   * @param path a dot-separated path for the data in the map
   * @return the data or null if not found.
   */
  public Object get(String path) {
    synchronized (dataModel) {
      Object levelValue = dataModel;
      // For example, "a.b" reads dataModel["a"]["b"]. A missing key, or a non-map along the path,
      // gives null.
      for (String
          key : path.split("\\.")) {
        if (!(levelValue instanceof Map)) {
          return null;
        }

        levelValue = ((Map<?, ?>) levelValue).get(key);
        if (levelValue == null) {
          return null;
        }
      }
      return levelValue;
    }
  }

  /**
   * Builds a map object from a list of key/value pairs passed in the order
   * [key1, value1, key2, value2, ... keyN, valueN].
   */
  public static Map<Object, Object> mapOf(Object... items) {
    // An odd count throws, because the last key would have no value.
    if (items.length % 2 != 0) {
      throw new IllegalArgumentException("expected even number of key-value pairs");
    }

    Map<Object, Object> result = new HashMap<Object, Object>();
    for (int i = 0; i < items.length; i += 2) {
      result.put(items[i], items[i + 1]);
    }
    return result;
  }

  /**
   * Builds a list object from a list of given items.
   */
  public static List<Object> listOf(Object... items) {
    List<Object> list = new ArrayList<Object>();
    for (int i = 0; i < items.length; i++) {
      list.add(items[i]);
    }
    return list;
  }

  void addListener(DataLayerListener listener) {
    // The map is used as a concurrent set, so the integer is ignored. Adding the same listener
    // twice keeps one entry.
    listeners.put(listener, 0);
  }

  void removeListener(DataLayerListener listener) {
    listeners.remove(listener);
  }

  private void notifyListeners(Map<Object, Object> map) {
    // Iterating a ConcurrentHashMap key set tolerates adding or removing listeners during
    // notification.
    for (DataLayerListener listener : listeners.keySet()) {
      listener.onPush(map);
    }
  }

  /**
   * Builds a nested map that represents an event. For example, for a key like foo.bar
   * and value 100, foo.bar: 100 should be written into the map.
   */
  @com.google.android.gms.common.b.a
  Map<Object, Object> buildNestedMap(Object key, Object value) {
    Map<Object, Object> resultMap = new HashMap<Object, Object>();
    String[] keyPieces = key.toString().split("\\.");
    Map<Object, Object> iterativeMap = resultMap;

    // For example, "a.b.c" with value 5 builds {a: {b: {c: 5}}}. A key without dots gives a
    // single-entry map.
    for (int i = 0; i < keyPieces.length - 1; i++) {
      Map<Object, Object> value2 = new HashMap<Object, Object>();
      iterativeMap.put(keyPieces[i], value2);
      iterativeMap = value2;
    }

    iterativeMap.put(keyPieces[keyPieces.length - 1], value);
    return resultMap;
  }

  /**
   * Merges the first map into the second one recursively.
   */
  @com.google.android.gms.common.b.a
  void mergeMaps(Map<Object, Object> source, Map<Object, Object> target) {
    for (Object key : source.keySet()) {
      Object newValue = source.get(key);
      // A list or map replaces a target value of a different kind with a new empty container
      // before merging. Other values overwrite.
      if (newValue instanceof List) {
        if (!(target.get(key) instanceof List)) {
          target.put(key, new ArrayList<Object>());
        }
        mergeLists((List<Object>) newValue, (List<Object>) target.get(key));
      } else if (newValue instanceof Map) {
        if (!(target.get(key) instanceof Map)) {
          target.put(key, new HashMap<Object, Object>());
        }
        mergeMaps((Map<Object, Object>) newValue, (Map<Object, Object>) target.get(key));
      } else {
        target.put(key, newValue);
      }
    }
  }

  /**
   * Merges the first list into the second one recursively.
   */
  @com.google.android.gms.common.b.a
  void mergeLists(List<Object> source, List<Object> target) {
    // Pads the target with nulls so index-wise merging works. The target never shrinks.
    while (target.size() < source.size()) {
      target.add(null);
    }

    for (int i = 0; i < source.size(); i++) {
      Object value = source.get(i);
      if (value instanceof List) {
        if (!(target.get(i) instanceof List)) {
          target.set(i, new ArrayList<Object>());
        }
        mergeLists((List<Object>) value, (List<Object>) target.get(i));
      } else if (value instanceof Map) {
        if (!(target.get(i) instanceof Map)) {
          target.set(i, new HashMap<Object, Object>());
        }
        mergeMaps((Map<Object, Object>) value, (Map<Object, Object>) target.get(i));
      } else if (value != NO_VALUE) {
        target.set(i,  value);
      }
    }
  }

}
