/*
 * Contract for reading, ranking and changing players' accumulated seconds: online reads are
 * synchronous, while offline reads and writes return futures carrying a Long.
 */
package br.com.bravotia.p_tempo.api;

import br.com.bravotia.p_tempo.model.TopEntry;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public interface PTempoService {
    long getSeconds(Player player);
    CompletableFuture<Long> getSecondsAsync(OfflinePlayer player);
    List<TopEntry> getTop(int limit);
    CompletableFuture<Long> setSeconds(OfflinePlayer player, long seconds);
    CompletableFuture<Long> addSeconds(OfflinePlayer player, long seconds);
}
