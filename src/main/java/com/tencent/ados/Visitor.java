/*
 * A callback that receives key and value pairs, one put at a time.
 */
package com.tencent.ados;

public interface Visitor<K, V> {
    void put(K key, V value);
}
