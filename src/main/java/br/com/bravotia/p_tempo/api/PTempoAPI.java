/*
 * Implements PTempoService by delegating to the plugin's player time manager, top cache manager
 * and database manager. Reads for an online player go through the time manager's loaded data,
 * while offline players are loaded from the database asynchronously. Writes pass a callback to the
 * time manager, and complete turns its TimeOperationResult into the returned future.
 */
package br.com.bravotia.p_tempo.api;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.manager.TimeOperationResult;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.TopEntry;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PTempoAPI implements PTempoService {
    private final P_Tempo plugin;

    public PTempoAPI(P_Tempo plugin) { this.plugin = plugin; }

    @Override
    public long getSeconds(Player player) {
        PlayerData data = plugin.getPlayerTimeManager().getOrLoad(player);
        return plugin.getPlayerTimeManager().getCurrentTotalSeconds(data);
    }

    @Override
    public CompletableFuture<Long> getSecondsAsync(OfflinePlayer player) {
        Player online = player.getPlayer();
        // An online player is answered at once through getCurrentTotalSeconds; an offline one gets
        // the stored getTotalSeconds of the loaded record.
        if (online != null && online.isOnline()) return CompletableFuture.completedFuture(getSeconds(online));
        // A player with no known name is loaded under "Desconhecido" instead of null.
        String name = player.getName() == null ? "Desconhecido" : player.getName();
        return plugin.getDatabaseManager().loadPlayerAsync(player.getUniqueId(), name)
            .thenApply(data -> data.getTotalSeconds());
    }

    @Override
    public List<TopEntry> getTop(int limit) { return plugin.getTopCacheManager().getTop(limit); }

    /**
     * Convenience outside the interface, fixed at ten entries.
     */
    public List<TopEntry> getTop10() { return getTop(10); }

    @Override
    public CompletableFuture<Long> setSeconds(OfflinePlayer player, long seconds) {
        CompletableFuture<Long> future = new CompletableFuture<>();
        plugin.getPlayerTimeManager().setTotalSeconds(player, seconds, result -> complete(future, result));
        return future;
    }

    @Override
    public CompletableFuture<Long> addSeconds(OfflinePlayer player, long seconds) {
        CompletableFuture<Long> future = new CompletableFuture<>();
        plugin.getPlayerTimeManager().addSeconds(player, seconds, result -> complete(future, result));
        return future;
    }

    /**
     * A failed result completes the future exceptionally with an IllegalStateException whose
     * message is result.error(), so callers see the error through exceptionally or join.
     */
    private static void complete(CompletableFuture<Long> future, TimeOperationResult result) {
        if (result.success()) future.complete(result.totalSeconds());
        else future.completeExceptionally(new IllegalStateException(result.error()));
    }
}
