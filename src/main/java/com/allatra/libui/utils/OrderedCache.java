package com.allatra.libui.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values by key, in display order: the last key is the one on top. get moves a key to the top;
 * getWithoutReordering does not. removeLastFromOrder takes the top key out of the order but keeps
 * its value until remove. size and getLast count the order only.
 */
public class OrderedCache<K, V> {
    private final Map<K, V> values = new HashMap<>();
    private final List<K> order = new ArrayList<>();

    public boolean contains(K key) {
        return values.containsKey(key);
    }

    public V get(K key) {
        if (order.remove(key)) {
            order.add(key);
        }
        return values.get(key);
    }

    public V getWithoutReordering(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        order.remove(key);
        order.add(key);
        values.put(key, value);
    }

    public void remove(K key) {
        order.remove(key);
        values.remove(key);
    }

    public int size() {
        return order.size();
    }

    public V getLast() {
        return order.isEmpty() ? null : values.get(order.get(order.size() - 1));
    }

    public K getLastKey() {
        return order.isEmpty() ? null : order.get(order.size() - 1);
    }

    public K getKey(int index) {
        return order.get(index);
    }

    public void removeLastFromOrder() {
        if (!order.isEmpty()) {
            order.remove(order.size() - 1);
        }
    }

    public void clear() {
        order.clear();
        values.clear();
    }

    public Collection<V> values() {
        return values.values();
    }
}
