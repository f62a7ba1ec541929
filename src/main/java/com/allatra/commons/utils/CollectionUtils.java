/*
 * Small list and map helpers: flattening, pair-to-map conversion and a null-tolerant emptiness
 * check.
 */
package com.allatra.commons.utils;

import com.allatra.commons.utils.rx.Holder2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    /**
     * Throws on an empty list, since the index becomes -1.
     */
    public static <V> V getLast(List<V> list) {
        return list.get(list.size() - 1);
    }

    /**
     * When var1 keys repeat, the later pair's var2 wins.
     */
    public static <K, V> Map<K, V> toMap(List<Holder2<K, V>> list) {
        Map<K, V> map = new HashMap<>(list.size());
        for (Holder2<K, V> holder2 : list) {
            map.put(holder2.var1, holder2.var2);
        }
        return map;
    }

    public static <T> List<T> toSingleList(List<List<T>> list) {
        List<T> result = new ArrayList<>();
        for (List<T> sub : list) {
            result.addAll(sub);
        }
        return result;
    }

    /**
     * Maps later in the list overwrite earlier ones on shared keys.
     */
    public static <K, V> Map<K, V> toSingleMap(List<Map<K, V>> list) {
        Map<K, V> result = new HashMap<>();
        for (Map<K, V> sub : list) {
            result.putAll(sub);
        }
        return result;
    }

    /**
     * Null, an empty Collection or an empty Map count as empty; any other object, such as an empty
     * string, returns false.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof Collection && ((Collection) value).size() == 0) {
            return true;
        } else return value instanceof Map && ((Map) value).size() == 0;
    }
}
