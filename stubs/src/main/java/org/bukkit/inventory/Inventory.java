// Stand-in for the Paper/Bukkit API: a fixed number of slots holding copies of item stacks.
// Concrete here (the real one is an interface); it also carries the title its view shows.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final InventoryType type;

    public Inventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }

    String getTitle() { return title; }

    public synchronized ItemStack getItem(int slot) {
        return items[slot] == null ? null : items[slot].clone();
    }

    /** Stores a copy; null or air empties the slot. */
    public synchronized void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }
}
