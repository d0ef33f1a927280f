/*
 * Per-inventory state for the plugin's menus: menu type, viewer, page, filter and hide flag, all
 * fixed when the holder is created. MenuFactory fills its slot-to-action map while rendering, and
 * whatever handles a click can read the action for a slot from it.
 */
package br.com.bravotia.p_tempo.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MenuHolder implements InventoryHolder {

    private final MenuType type;
    private final UUID viewer;
    private final int page;
    private final RewardViewFilter filter;
    private final boolean hideCollected;
    private final Map<Integer, String> actions = new HashMap<>();

    public MenuHolder(MenuType type, UUID viewer, int page, RewardViewFilter filter, boolean hideCollected) {
        this.type = type;
        this.viewer = viewer;
        this.page = page;
        this.filter = filter;
        this.hideCollected = hideCollected;
    }

    public MenuType getType() {
        return type;
    }

    public UUID getViewer() {
        return viewer;
    }

    public int getPage() {
        return page;
    }

    public RewardViewFilter getFilter() {
        return filter;
    }

    public boolean isHideCollected() {
        return hideCollected;
    }

    public void setAction(int slot, String action) {
        actions.put(slot, action);
    }

    /**
     * Returns null for a slot with no registered action.
     */
    public String getAction(int slot) {
        return actions.get(slot);
    }

    public void clearActions() {
        actions.clear();
    }

    /**
     * Replaces rather than merges, so slots with no action in the other holder end up with none
     * here too.
     */
    public void copyActionsFrom(MenuHolder other) {
        actions.clear();
        actions.putAll(other.actions);
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
