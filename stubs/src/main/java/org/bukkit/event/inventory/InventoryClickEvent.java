// Stand-in for the Paper/Bukkit API: a left click on one raw slot of a view (top inventory first,
// then the player's own inventory).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() {
        int topSize = getView().getTopInventory().getSize();
        if (rawSlot >= 0 && rawSlot < topSize) {
            return getView().getTopInventory();
        }
        return rawSlot >= topSize && rawSlot < topSize + getView().getBottomInventory().getSize()
                ? getView().getBottomInventory() : null;
    }
}
