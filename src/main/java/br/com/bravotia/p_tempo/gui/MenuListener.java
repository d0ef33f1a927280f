/*
 * Guards the plugin's menus, which are inventories whose top holder is a MenuHolder, so that items
 * in them cannot be moved, and turns clicks on their slots into actions. A click is cancelled
 * first; only the menu's own viewer, clicking a slot of the top inventory, reaches the action
 * stored for that slot in the holder. A per-player rate limit comes next, and then the action
 * opens a fresh menu from MenuFactory, taking page, filter and hide flag from the holder or from
 * the player's stored data. Filter and hide-collected changes are saved through PlayerTimeManager
 * before the menu reopens, so later menus start from them.
 */
package br.com.bravotia.p_tempo.gui;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.model.Reward;
import br.com.bravotia.p_tempo.util.CooldownTracker;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class MenuListener implements Listener {
    private final P_Tempo plugin;
    private final CooldownTracker<UUID> clickCooldown = new CooldownTracker<>(10_000);

    public MenuListener(P_Tempo plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled is false, so this still runs and cancels the click even if another listener
     * already cancelled or un-cancelled it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MenuHolder holder)) {
            return;
        }
        // Someone other than the holder's viewer can never trigger an action; their click is only
        // cancelled.
        if (!holder.getViewer().equals(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // Cancelling before the slot checks means no click by the viewer moves items, including
        // shift-clicks made from their own inventory below the menu.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || event.getClickedInventory().getType() == InventoryType.PLAYER) {
            return;
        }
        // Raw slots number the top inventory first, so only 0 to size-1 are menu slots; e.g. in a
        // 27-slot menu raw slot 27 is already the player's inventory.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize()) {
            return;
        }
        String action = holder.getAction(slot);
        if (action == null || action.isBlank()) {
            return;
        }
        // The rate limit is consulted only once a real action is found, so clicks on empty slots
        // never reach the tracker; when it refuses, the click is dropped.
        if (!acquireClick(player)) {
            return;
        }

        MenuFactory menus = plugin.getMenuFactory();
        // Actions match case-insensitively, and each branch replaces the view with a newly built
        // inventory rather than editing this one.
        switch (action.toLowerCase()) {
            case "open_rewards" -> {
                var data = plugin.getPlayerTimeManager().getOrLoad(player);
                player.openInventory(menus.createRewards(player, 0, data.getRewardFilter(), data.isHideCollectedRewards()));
            }
            // The holder's filter and hide flag are carried into the top menu, so they are not
            // lost on the way there and back.
            case "open_top" -> player.openInventory(menus.createTop(player, 0, holder.getFilter(), holder.isHideCollected()));
            case "back_main" -> {
                var data = plugin.getPlayerTimeManager().getOrLoad(player);
                player.openInventory(menus.createMain(player, 0, data.getRewardFilter(), data.isHideCollectedRewards()));
            }
            case "page_next" -> player.openInventory(menus.createRewards(player, holder.getPage() + 1, holder.getFilter(), holder.isHideCollected()));
            // Math.max keeps the page at 0 or above; page_next adds 1 with no upper bound here.
            case "page_prev" -> player.openInventory(menus.createRewards(player, Math.max(0, holder.getPage() - 1), holder.getFilter(), holder.isHideCollected()));
            case "filter_next" -> {
                // Cycles in RewardViewFilter.next order, saves the choice for the player and
                // restarts at page 0.
                RewardViewFilter next = holder.getFilter().next();
                plugin.getPlayerTimeManager().setRewardFilter(player, next);
                player.openInventory(menus.createRewards(player, 0, next, holder.isHideCollected()));
            }
            case "toggle_collected" -> {
                boolean next = !holder.isHideCollected();
                plugin.getPlayerTimeManager().setHideCollectedRewards(player, next);
                player.openInventory(menus.createRewards(player, 0, holder.getFilter(), next));
            }
            case "close" -> player.closeInventory();
            default -> {
                // The id is cut from the original string, so its case is kept even though the
                // prefix matched case-insensitively; e.g. "COLLECT:Daily" looks up "Daily".
                if (action.toLowerCase().startsWith("collect:")) {
                    Reward reward = plugin.getRewardManager().get(action.substring("collect:".length()));
                    if (reward != null) {
                        // The callback can run after the click, so it checks the player is still
                        // online and rereads filter settings from stored data; the page still
                        // comes from the holder captured here.
                        plugin.getPlayerTimeManager().collect(player, reward, () -> {
                            if (player.isOnline()) {
                                var data = plugin.getPlayerTimeManager().getOrLoad(player);
                                player.openInventory(menus.createRewards(player, holder.getPage(), data.getRewardFilter(), data.isHideCollectedRewards()));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Cancels drags by the menu's viewer that touch the menu; drags only over the player's own
     * inventory are left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MenuHolder holder)) {
            return;
        }
        if (!holder.getViewer().equals(event.getWhoClicked().getUniqueId())) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // Any raw slot below the top size counts; e.g. with a 54-slot menu a drag over raw slots
        // 50 and 60 is cancelled, one over 60 and 61 is not.
        boolean affectsTop = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
        if (affectsTop) {
            event.setCancelled(true);
        }
    }

    /**
     * Keyed by player UUID, with the configured cooldown length and the current wall-clock time in
     * milliseconds.
     */
    private boolean acquireClick(Player player) {
        return clickCooldown.acquire(player.getUniqueId(), plugin.getSettings().getMenuClickCooldownMillis(), System.currentTimeMillis());
    }
}
