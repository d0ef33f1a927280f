// Stand-in for the Paper/Bukkit API: an online player. Concrete here (the real one is an interface);
// what it receives is printed as "[Name] text", "[Name title] title | subtitle", "[Name actionbar] text".
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public class Player implements HumanEntity, OfflinePlayer, InventoryHolder, Audience {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final Inventory inventory;
    private final InventoryView craftingView;
    private volatile Location location;
    private volatile InventoryView openView;
    private volatile boolean online = true;

    public Player(Server server, String name, UUID uuid, boolean playedBefore, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = playedBefore;
        this.location = location;
        this.inventory = new Inventory(this, 36, "Inventory", InventoryType.PLAYER);
        // With no menu open a player's view is their own crafting grid over their inventory.
        this.craftingView = new InventoryView(this, new Inventory(this, 5, "Crafting", InventoryType.CRAFTING), inventory);
        this.openView = craftingView;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Inventory getInventory() { return inventory; }

    public void markOffline() { online = false; }

    public boolean isOp() { return server.isOp(uuid); }

    @Override
    public boolean hasPermission(String permission) {
        // Only the default for the permission, weighed by op status, decides here, while Bukkit
        // also counts permissions granted through attachments.
        return server.getPluginManager().permissionDefault(permission, isOp());
    }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override
    public void showTitle(Title title) {
        server.print("[" + name + " title] " + text(title.title()) + " | " + text(title.subtitle()));
    }

    @Override
    public void sendActionBar(Component message) { server.print("[" + name + " actionbar] " + text(message)); }

    private static String text(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    public InventoryView openInventory(Inventory top) {
        // The view is swapped with no open or close events, while Bukkit fires them and closes the
        // previous view first.
        openView = new InventoryView(this, top, inventory);
        return openView;
    }

    public void closeInventory() { openView = craftingView; }

    public InventoryView getOpenInventory() { return openView; }

    @Override public Location getLocation() { return location.clone(); }

    @Override
    public boolean teleport(Location destination) {
        // Always succeeds and fires no event, while Bukkit fires a teleport event whose cancelling
        // makes this return false.
        location = destination.clone();
        return true;
    }
}
