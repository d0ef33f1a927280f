// Stand-in for the Paper/Bukkit API: the server itself, with its players, commands and managers.
// Concrete here (the real one is an interface); the stand-in host (standin.StandInServer) drives it.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final List<String> VANILLA_COMMANDS = List.of("give", "say");

    private final Consumer<String> output;
    private final File playersFile;
    /** Everyone who has ever joined (uuid -> name, op), kept in players.yml across restarts. */
    private final YamlConfiguration known = new YamlConfiguration();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final World world = new World("world");
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(File folder, Consumer<String> output, List<String> hostPlugins) throws IOException, InvalidConfigurationException {
        this.output = output;
        this.playersFile = new File(folder, "players.yml");
        this.pluginManager = new PluginManager(this, hostPlugins);
        if (playersFile.isFile()) {
            known.load(playersFile);
        }
    }

    /** One line (or several, split at newlines) of server output; the host strips colour codes. */
    public void print(String text) {
        for (String line : String.valueOf(text).split("\n", -1)) {
            output.accept(line);
        }
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Only one world, named world, exists; a default Bukkit server also loads world_nether and
     * world_the_end.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public List<Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    public Player getPlayer(UUID uuid) {
        synchronized (online) {
            return online.get(uuid);
        }
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        synchronized (known) {
            ConfigurationSection players = known.getConfigurationSection("players");
            for (String key : players == null ? List.<String>of() : players.getKeys(false)) {
                String knownName = players.getString(key + ".name");
                if (name.equalsIgnoreCase(knownName)) {
                    return new Known(UUID.fromString(key), knownName, true);
                }
            }
        }
        // Names never seen get the offline-mode UUID; a Bukkit server in online mode looks the
        // name up at Mojang's profile service instead.
        return new Known(offlineUuid(name), name, false);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 (" + size + ")");
        }
        return new Inventory(holder, size, title, InventoryType.CHEST);
    }

    /** Plugin commands by name or alias, then the vanilla give and say; false for anything else. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = pluginManager.findCommand(label);
        if (command != null) {
            return command.execute(sender, label, args);
        }
        if (label.startsWith("minecraft:")) {
            label = label.substring("minecraft:".length());
        }
        if (!VANILLA_COMMANDS.contains(label)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!sender.hasPermission("minecraft.command." + label)) {
            sender.sendMessage("You do not have permission to use this command.");
            return false;
        }
        return label.equals("say") ? say(sender, args) : give(sender, args);
    }

    private boolean say(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("Usage: /say <message>");
            return false;
        }
        String who = sender instanceof Player ? sender.getName() : "Server";
        // Printed only to the server output; vanilla /say also sends the message to every online
        // player.
        print("[" + who + "] " + String.join(" ", args));
        return true;
    }

    private boolean give(CommandSender sender, String[] args) {
        Player target = args.length < 2 ? null : getPlayerExact(args[0]);
        Material material = args.length < 2 ? null : Material.matchMaterial(args[1]);
        int amount;
        try {
            amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        } catch (NumberFormatException exception) {
            amount = 0;
        }
        if (target == null || material == null || material == Material.AIR || amount < 1) {
            sender.sendMessage("Could not give: usage /give <online player> <item> [amount]");
            return false;
        }
        Inventory inventory = target.getInventory();
        // Fills only the first empty slot and places nothing when there is none, whereas vanilla
        // /give merges with matching stacks and drops what does not fit.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, new ItemStack(material, amount));
                break;
            }
        }
        sender.sendMessage("Gave " + amount + " [" + material + "] to " + target.getName());
        return true;
    }

    /** Completions of the last word: command names for a bare label, else the command's tab completer. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            return Stream.concat(pluginManager.commandLabels().stream(), VANILLA_COMMANDS.stream())
                    .filter(name -> name.startsWith(prefix)).sorted().toList();
        }
        PluginCommand command = pluginManager.findCommand(line.substring(0, space).toLowerCase(Locale.ROOT));
        String[] args = line.substring(space + 1).split(" ", -1);
        return command == null ? List.of() : command.tabComplete(sender, line.substring(0, space), args);
    }

    // The host's part: players joining, leaving and being made operators.

    public Player join(String name) {
        if (getPlayerExact(name) != null) {
            print("[WARNING] " + name + " is already online");
            return null;
        }
        OfflinePlayer before = getOfflinePlayer(name);
        Player player = new Player(this, name, before.getUniqueId(), before.hasPlayedBefore(),
                new Location(world, 0.5, 64.0, 0.5, 0f, 0f));
        remember(player.getUniqueId(), name, null);
        synchronized (online) {
            online.put(player.getUniqueId(), player);
        }
        print("[INFO] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print("[WARNING] " + name + " is not online");
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
        player.markOffline();
        print("[INFO] " + name + " left the game");
    }

    public void setOp(String name, boolean op) {
        OfflinePlayer player = getOfflinePlayer(name);
        remember(player.getUniqueId(), player.getName(), op);
        print("[INFO] " + (op ? "Made " + player.getName() + " a server operator" : "Made " + player.getName() + " no longer a server operator"));
    }

    public boolean isOp(UUID uuid) {
        synchronized (known) {
            return known.getBoolean("players." + uuid + ".op", false);
        }
    }

    private void remember(UUID uuid, String name, Boolean op) {
        synchronized (known) {
            known.set("players." + uuid + ".name", name);
            if (op != null) {
                known.set("players." + uuid + ".op", op);
            }
            try {
                known.save(playersFile);
            } catch (IOException exception) {
                print("[SEVERE] Could not save " + playersFile + ": " + exception.getMessage());
            }
        }
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player looked up by name or id who is not (or no longer) online. */
    private final class Known implements OfflinePlayer {
        private final UUID uuid;
        private final String name;
        private final boolean playedBefore;

        Known(UUID uuid, String name, boolean playedBefore) {
            this.uuid = uuid;
            this.name = name;
            this.playedBefore = playedBefore;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public boolean hasPlayedBefore() { return playedBefore; }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public Player getPlayer() { return Server.this.getPlayer(uuid); }
    }
}
