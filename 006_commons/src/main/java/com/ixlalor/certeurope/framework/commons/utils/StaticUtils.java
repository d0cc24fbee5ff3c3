package com.ixlalor.certeurope.framework.commons.utils;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Varargs factories for sets, lists, maps and map entries, so collections can be built inline from
 * literal items.
 */
public class StaticUtils {

    public static final String EMPTY_STRING = "";

    @Deprecated
    public static <T> Set<T> emptySet() {
        // With no items this still returns a new mutable HashSet.
        return buildSet();
    }

    @Deprecated
    public static <T> List<T> emptyList() {
        return buildList();
    }

    @Deprecated
    public static <T> Set<T> buildSet(T... items) {
        // Duplicate items collapse into one element.
        return new HashSet<T>(Arrays.asList(items));
    }

    @Deprecated
    public static <T> List<T> buildList(T... items) {
        // The list is fixed-size and backed by the varargs array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(items);
    }

    public static <K, V> Map<K, V> buildMap(Entry<K, V>... entries) {
        final Map<K, V> res = new HashMap<K, V>();
        for (Entry<K, V> entry : entries) {
            // When keys repeat, a later entry overwrites an earlier one.
            res.put(entry.getKey(), entry.getValue());
        }
        return res;
    }

    public static <K extends Enum<K>, V> EnumMap<K, V> buildEnumMap(final Class<K> clazz, Entry<K, V>... entries) {
        // The class argument lets the EnumMap be built even when no entries are passed; a null key
        // throws NullPointerException.
        final EnumMap<K, V> res = new EnumMap<K, V>(clazz);
        for (Entry<K, V> entry : entries) {
            res.put(entry.getKey(), entry.getValue());
        }
        return res;
    }

    public static <K, V> Entry<K, V> buildEntry(K k, V v) {
        return new AbstractMap.SimpleEntry<K, V>(k, v);
    }

    @Deprecated
    public static RuntimeException asRuntime(Exception e) {
        // The wrapper is returned, not thrown, so callers must throw it themselves.
        return new RuntimeException(e);
    }

}
