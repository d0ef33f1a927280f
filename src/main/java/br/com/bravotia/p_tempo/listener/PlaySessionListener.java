/*
 * Ties player time records to play sessions: a join loads the player's record, or reuses one the
 * manager already holds, and a quit hands the player back to the manager to unload.
 */
package br.com.bravotia.p_tempo.listener;

import br.com.bravotia.p_tempo.P_Tempo;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlaySessionListener implements Listener {

    private final P_Tempo plugin;

    public PlaySessionListener(P_Tempo plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getPlayerTimeManager().getOrLoad(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getPlayerTimeManager().unload(event.getPlayer());
    }
}
