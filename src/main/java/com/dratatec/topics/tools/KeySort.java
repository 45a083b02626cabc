/*
 * Gets a key of type K from a value of type V.
 */
package com.dratatec.topics.tools;

public interface KeySort<K, V> {
	K getKey(V v);
}
