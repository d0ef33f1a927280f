/*
 * Rate-limits actions per key by remembering the last accepted time for each key. Each successful
 * acquire also purges stale entries and trims the map to its size cap. All public methods
 * synchronize on the tracker, so the shared map is only touched under that lock.
 */
package br.com.bravotia.p_tempo.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CooldownTracker<K> {

    private final int maximumEntries;
    /**
     * Access order (third argument true) means get and put move a key to the end. The first key is
     * therefore the least recently touched one.
     */
    private final LinkedHashMap<K, Long> timestamps = new LinkedHashMap<>(16, 0.75F, true);

    public CooldownTracker(int maximumEntries) {
        // Capacity never drops below 32, so 10 becomes 32.
        this.maximumEntries = Math.max(32, maximumEntries);
    }

    public synchronized boolean acquire(K key, long cooldownMillis, long nowMillis) {
        long normalizedCooldown = Math.max(0L, cooldownMillis);
        Long previous = this.timestamps.get(key);

        // A negative cooldown is treated as 0, which always lets the call through. A rejected call
        // does not update the stored time.
        if (previous != null && nowMillis - previous < normalizedCooldown) {
            return false;
        }

        this.timestamps.put(key, nowMillis);
        // Entries older than four cooldowns, with a minimum of one minute, are dropped. A 5,000 ms
        // cooldown gives 60,000 ms; a 30,000 ms cooldown gives 120,000 ms.
        cleanup(nowMillis, Math.max(60_000L, normalizedCooldown * 4L));
        return true;
    }

    public synchronized int size() {
        return this.timestamps.size();
    }

    private void cleanup(long now, long staleAfterMillis) {
        Iterator<Map.Entry<K, Long>> iterator = this.timestamps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, Long> entry = iterator.next();
            if (now - entry.getValue() >= staleAfterMillis) {
                iterator.remove();
            }
        }

        // If the map is still over capacity, it evicts from the front, which is the least recently
        // accessed key.
        while (this.timestamps.size() > this.maximumEntries) {
            K eldest = this.timestamps.keySet().iterator().next();
            this.timestamps.remove(eldest);
        }
    }
}
