/*
 * Maps keys to softly referenced values that the garbage collector may reclaim under memory
 * pressure; get returns null for absent or reclaimed entries.
 */
package com.mirabex.tunekast3.utils;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftCache<K, V> {
    private Hashtable<K, SoftReference<V>>  cache = new Hashtable<K, SoftReference<V>>();
    
    public SoftCache() {
    }
    
    public V get(K key) {
        V res = null;
        SoftReference<V> ref = cache.get(key);
        if (ref != null) {
           res = ref.get();
           // A cleared reference is removed here so dead entries do not pile up in the table.
           if (res == null) {
               cache.remove(key);
           }
        }
        
        return res;
    }
    
    public void put(K key, V value) {
        cache.put(key, new SoftReference<V>(value));
    }
}
