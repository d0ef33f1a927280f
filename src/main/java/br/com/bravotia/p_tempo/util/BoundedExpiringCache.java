package br.com.bravotia.p_tempo.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Access-ordered map whose entries expire ttlMillis after they were put. When full, the least
 * recently touched entry is evicted. Every method is synchronized, so it can be shared between
 * threads.
 */
public final class BoundedExpiringCache<K, V> {

    private final int maximumEntries;
    private final long ttlMillis;
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75F, true);

    public BoundedExpiringCache(int maximumEntries, long ttlMillis) {
        // At least one entry is kept and a negative TTL is treated as 0.
        this.maximumEntries = Math.max(1, maximumEntries);
        this.ttlMillis = Math.max(0L, ttlMillis);
    }

    public synchronized void put(K key, V value) {
        this.entries.put(key, new Entry<>(value, System.currentTimeMillis() + this.ttlMillis));
        while (this.entries.size() > this.maximumEntries) {
            Iterator<K> eldest = this.entries.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
    }

    /**
     * Returns null when the key is absent or its entry has expired; an expired entry is removed.
     */
    public synchronized V get(K key) {
        Entry<V> entry = this.entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt() <= System.currentTimeMillis()) {
            this.entries.remove(key);
            return null;
        }
        return entry.value();
    }

    public synchronized boolean containsKey(K key) {
        return get(key) != null;
    }

    /**
     * Expired entries are dropped first, so the size counts live entries only.
     */
    public synchronized int size() {
        long now = System.currentTimeMillis();
        this.entries.values().removeIf(entry -> entry.expiresAt() <= now);
        return this.entries.size();
    }

    public synchronized void clear() {
        this.entries.clear();
    }

    private record Entry<V>(V value, long expiresAt) { }
}
