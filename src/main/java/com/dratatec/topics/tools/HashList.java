/*
 * Groups values by a key derived from each one. keyArr keeps keys in first-seen order until
 * sortKeyComparator reorders them, and map holds each key's values in insertion order. Group
 * indexes are positions in keyArr, so they change after sorting.
 */
package com.dratatec.topics.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Values grouped under the key that KeySort gives each of them, the groups in key order.
 */
public class HashList<K, V> {
    private final KeySort<K, V> keySort;
    private final List<K> keyArr = new ArrayList<K>();
    private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

    public HashList(KeySort<K, V> keySort) {
        this.keySort = keySort;
    }

    public void add(V value) {
        K key = keySort.getKey(value);
        // A new key gets an empty list and a slot at the end of keyArr. Duplicate values are kept,
        // not merged.
        if (!map.containsKey(key)) {
            keyArr.add(key);
            map.put(key, new ArrayList<V>());
        }
        map.get(key).add(value);
    }

    public void sortKeyComparator(Comparator<K> comparator) {
        Collections.sort(keyArr, comparator);
    }

    public int size() {
        return keyArr.size();
    }

    public K getKey(int groupIndex) {
        return keyArr.get(groupIndex);
    }

    public List<V> getValueListIndex(int groupIndex) {
        // The group index must be from 0 to size() - 1, or keyArr.get throws.
        return map.get(keyArr.get(groupIndex));
    }

    /**
     * The group index of a key, -1 when no value has it.
     */
    public int indexOfKey(K key) {
        // A linear search of keyArr, so it reflects any sorting already done.
        return keyArr.indexOf(key);
    }
}
