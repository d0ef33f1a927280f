// Stand-in for the Paper/Bukkit API: owner of an inventory (the plugin's menus use their own holder).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
