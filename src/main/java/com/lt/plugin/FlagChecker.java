/*
 * Declares a one-method check that maps a key to a value.
 */
package com.lt.plugin;

/**
 * 按位检查开关
 */

public interface FlagChecker<K, V> {
    V check(K key);
}
