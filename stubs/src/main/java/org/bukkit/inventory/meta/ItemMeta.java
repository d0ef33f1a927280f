// Stand-in for the Paper/Bukkit API: an item's display name, lore, flags and custom model data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.ItemFlag;

/**
 * A concrete class here, while in Bukkit ItemMeta is an interface whose implementation the server
 * supplies.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public void addItemFlags(ItemFlag... added) { flags.addAll(Arrays.asList(added)); }
    public void setCustomModelData(Integer data) { customModelData = data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(((ItemMeta) other).displayName, displayName)
                && Objects.equals(((ItemMeta) other).lore, lore) && ((ItemMeta) other).flags.equals(flags)
                && Objects.equals(((ItemMeta) other).customModelData, customModelData);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, flags, customModelData); }

    @Override
    public String toString() { return "name=" + displayName + ", lore=" + lore + ", flags=" + flags + ", model=" + customModelData; }
}
