/*
 * Keeps a ranked list of top players in memory. A repeating server task rebuilds it by merging a
 * database query with the in-memory totals of online players. The list sits in an AtomicReference
 * because the database callback may complete off the main thread, while getTop and getEntry read
 * it without locking. A flag stops a new refresh from starting while another is still pending.
 */
package br.com.bravotia.p_tempo.manager;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.model.TopEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public final class TopCacheManager {

    private final P_Tempo plugin;
    private final AtomicReference<List<TopEntry>> cached = new AtomicReference<>(List.of());
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private BukkitTask task;

    public TopCacheManager(P_Tempo plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels any earlier timer, so repeated start calls leave a single task running.
        stop();
        refresh();
        // Converts seconds to server ticks at 20 per second, e.g. 30 s gives 600 ticks; the value
        // is used as both delay and period.
        long ticks = 20L * plugin.getSettings().getTopCacheRefreshSeconds();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void refresh() {
        // Only one refresh runs at a time: others return at once, and the flag is reset when the
        // query completes, whether or not it succeeded.
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }

        int limit = plugin.getSettings().getTopCacheSize();
        // Online totals are read before the query, so merge uses the values from when the refresh
        // began.
        List<TopEntry> onlinePlayers = plugin.getPlayerTimeManager().getCachedTopEntries();
        plugin.getDatabaseManager().getTopPlayersAsync(limit).whenComplete((database, error) -> {
            try {
                // On a failed query the previous list stays cached.
                if (error == null) {
                    List<TopEntry> merged = merge(database, onlinePlayers, limit);
                    cached.set(merged);
                }
            } finally {
                refreshing.set(false);
            }
        });
    }

    public List<TopEntry> getTop(int limit) {
        // Clamped to 0..cache size, so a negative limit gives an empty list.
        int safeLimit = Math.max(0, Math.min(limit, plugin.getSettings().getTopCacheSize()));
        List<TopEntry> current = cached.get();
        return List.copyOf(current.subList(0, Math.min(safeLimit, current.size())));
    }

    public TopEntry getEntry(int rank) {
        // Ranks are 1-based; ranks beyond the configured maximum return null even when cached.
        if (rank <= 0 || rank > plugin.getSettings().getMaximumPlaceholderRank()) {
            return null;
        }
        List<TopEntry> current = cached.get();
        return rank <= current.size() ? current.get(rank - 1) : null;
    }

    public static List<TopEntry> merge(List<TopEntry> database, List<TopEntry> onlinePlayers, int limit) {
        Map<UUID, TopEntry> values = new LinkedHashMap<>();
        if (database != null) {
            for (TopEntry entry : database) {
                values.put(entry.uuid(), entry);
            }
        }
        if (onlinePlayers != null) {
            for (TopEntry online : onlinePlayers) {
                TopEntry previous = values.get(online.uuid());
                // The online entry replaces the database one when equal or higher, so unsaved live
                // time is not lost.
                if (previous == null || online.totalSeconds() >= previous.totalSeconds()) {
                    values.put(online.uuid(), online);
                }
            }
        }

        List<TopEntry> sorted = new ArrayList<>(values.values());
        // Highest total first; ties go by name ignoring case, e.g. "ana" 500 before "Bob" 500.
        sorted.sort(Comparator.comparingLong(TopEntry::totalSeconds).reversed()
                .thenComparing(TopEntry::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(sorted.subList(0, Math.min(Math.max(0, limit), sorted.size())));
    }
}
