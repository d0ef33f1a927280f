// Stand-in for the Paper/Bukkit API: an amount of one material with its meta; equal content is equal.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = type.isAir() ? null : type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy: changes count only once given back through setItemMeta. Null for air. */
    public ItemMeta getItemMeta() { return meta == null ? null : meta.clone(); }

    public boolean setItemMeta(ItemMeta newMeta) {
        if (meta == null) {
            return false;
        }
        if (newMeta != null && !meta.getClass().isInstance(newMeta)) {
            // A meta of another kind throws here, while Bukkit's ItemStack returns false instead.
            throw new IllegalArgumentException("Meta of type " + newMeta.getClass().getSimpleName() + " does not fit " + type);
        }
        meta = newMeta == null ? (type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta()) : newMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack item && item.type == type && item.amount == amount && Objects.equals(item.meta, meta);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + ", " + meta + "}"; }
}
