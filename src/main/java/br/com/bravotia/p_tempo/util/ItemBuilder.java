/*
 * Fluent builder around one ItemStack. Each setter reads the item meta, changes it and stores it
 * back with setItemMeta, then returns the builder so calls chain. build returns that same stack
 * instance. Display text goes through the settings' color method, and a null meta turns setters
 * into no-ops. Null materials and unrecognised ids fall back to stone.
 */
package br.com.bravotia.p_tempo.util;

import br.com.bravotia.p_tempo.P_Tempo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class ItemBuilder {

    private final P_Tempo plugin;
    private final ItemStack itemStack;

    public ItemBuilder(P_Tempo plugin, Material material) {
        this.plugin = plugin;
        this.itemStack = new ItemStack(material == null ? Material.STONE : material);
    }

    public ItemBuilder amount(int amount) {
        // Amounts below 1 are raised to 1; for example, 0 or -5 gives a stack of one.
        this.itemStack.setAmount(Math.max(1, amount));
        return this;
    }

    public ItemBuilder name(String name) {
        ItemMeta meta = this.itemStack.getItemMeta();
        if (meta == null) {
            return this;
        }
        meta.setDisplayName(this.plugin.getSettings().color(name));
        this.itemStack.setItemMeta(meta);
        return this;
    }

    public ItemBuilder lore(List<String> lore) {
        ItemMeta meta = this.itemStack.getItemMeta();
        if (meta == null) {
            return this;
        }
        List<String> colored = new ArrayList<>();
        // Colors each line separately and keeps the input order.
        for (String line : lore) {
            colored.add(this.plugin.getSettings().color(line));
        }
        meta.setLore(colored);
        this.itemStack.setItemMeta(meta);
        return this;
    }

    public ItemBuilder hideFlags() {
        ItemMeta meta = this.itemStack.getItemMeta();
        if (meta == null) {
            return this;
        }
        // Adds every ItemFlag constant at once.
        meta.addItemFlags(ItemFlag.values());
        this.itemStack.setItemMeta(meta);
        return this;
    }

    public ItemBuilder modelData(int data) {
        // Zero or negative values mean no custom model data, and the item is left unchanged.
        if (data <= 0) {
            return this;
        }
        ItemMeta meta = this.itemStack.getItemMeta();
        if (meta == null) {
            return this;
        }
        meta.setCustomModelData(data);
        this.itemStack.setItemMeta(meta);
        return this;
    }

    /**
     * Acts only on player heads with a non-blank URL and a SkullMeta. Failures are logged as a
     * warning and leave the item's meta as it was.
     */
    public ItemBuilder headUrl(String skinUrl) {
        if (this.itemStack.getType() != Material.PLAYER_HEAD) {
            return this;
        }
        if (skinUrl == null || skinUrl.isBlank()) {
            return this;
        }
        ItemMeta rawMeta = this.itemStack.getItemMeta();
        if (!(rawMeta instanceof SkullMeta meta)) {
            return this;
        }
        try {
            PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), "CustomHead");
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(URI.create(skinUrl).toURL());
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
            this.itemStack.setItemMeta(meta);
        } catch (Exception exception) {
            this.plugin.getLogger().warning("Falha ao aplicar head-url no item: " + exception.getMessage());
        }
        return this;
    }

    public ItemStack build() {
        return this.itemStack;
    }

    /**
     * A null id is matched as "STONE", and a name matchMaterial does not recognise also returns
     * stone.
     */
    public static Material material(String id) {
        Material material = Material.matchMaterial(id == null ? "STONE" : id);
        return material == null ? Material.STONE : material;
    }
}
