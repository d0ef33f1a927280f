/*
 * Guards NPCs the Citizens hook reports as configured by cancelling both right-clicks and damage
 * against them; a permitted right-click opens the main menu, throttled per player UUID through one
 * shared cooldown tracker.
 */
package br.com.bravotia.p_tempo.listener;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.util.CooldownTracker;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public final class NpcListener implements Listener {

    private final P_Tempo plugin;

    private final CooldownTracker<UUID> clickCooldown = new CooldownTracker<>(10_000);

    public NpcListener(P_Tempo plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGHEST even on events already cancelled elsewhere, and cancels before the settings
     * check, so configured NPCs stay inert even with the menu disabled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onNpcClick(PlayerInteractEntityEvent event) {
        if (!plugin.getCitizensHook().isConfiguredNpc(event.getRightClicked())) {
            return;
        }

        event.setCancelled(true);

        if (!plugin.getSettings().isCitizensOpenMenuEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        // A false return from acquire drops the click, so rapid repeat clicks don't reopen the
        // menu.
        if (!clickCooldown.acquire(player.getUniqueId(), 500L, System.currentTimeMillis())) {
            return;
        }
        player.openInventory(plugin.getMenuFactory().createMain(player));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onNpcDamage(EntityDamageEvent event) {
        if (plugin.getCitizensHook().isConfiguredNpc(event.getEntity())) {
            event.setCancelled(true);
        }
    }
}
