// Stand-in for the Paper server (the host program): makes the server folder, loads the plugin named by
// plugin.yml on the class path, ticks, and runs console lines (see SPEC section 4). Usable from main
// (standard input) or in-process by tests: start(folder, citizens), run(line), await(...), stop().
package standin;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private final List<String> lines = new ArrayList<>();
    private final ThreadLocal<List<String>> capture = new ThreadLocal<>();
    private final boolean echo;
    private Server server;
    private ProfileApiServer profiles;
    private JavaPlugin plugin;
    private boolean stopped;

    private StandInServer(boolean echo) {
        this.echo = echo;
    }

    /** Program arguments: an optional server folder (default run/) and --no-citizens. */
    public static void main(String[] args) throws Exception {
        Path folder = Path.of("run");
        boolean citizens = true;
        for (String arg : args) {
            if (arg.equals("--no-citizens")) {
                citizens = false;
            } else {
                folder = Path.of(arg);
            }
        }
        StandInServer standIn = start(folder, citizens, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                standIn.run(line);
            }
        }
        standIn.stop();
    }

    public static StandInServer start(Path folder, boolean citizens) throws Exception {
        return start(folder, citizens, false);
    }

    private static StandInServer start(Path folder, boolean citizens, boolean echo) throws Exception {
        StandInServer standIn = new StandInServer(echo);
        standIn.boot(folder, citizens);
        return standIn;
    }

    private void boot(Path folder, boolean citizens) throws Exception {
        Files.createDirectories(folder);
        // Started before the plugin so that its HTTP client can reach it from the first request.
        profiles = ProfileApiServer.start(0);
        print("[INFO] Profile API stand-in em http://127.0.0.1:" + profiles.port());
        server = new Server(folder.toFile(), this::print,
                citizens ? List.of("PlaceholderAPI", "DecentHolograms", "Citizens") : List.of("PlaceholderAPI", "DecentHolograms"));
        Bukkit.setServer(server);
        server.getScheduler().start();
        onServerThread(() -> {
            PluginDescriptionFile description;
            try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
                if (in == null) {
                    throw new IllegalStateException("plugin.yml not found on the class path");
                }
                description = new PluginDescriptionFile(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            File dataFolder = folder.resolve("plugins").resolve(description.getName()).toFile();
            Files.createDirectories(dataFolder.toPath());
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(server, description, dataFolder);
            server.getPluginManager().enablePlugin(plugin);
            return null;
        }, null);
    }

    /** Runs one console line on the server thread, waits for it and returns the lines it printed there. */
    public List<String> run(String line) throws Exception {
        List<String> produced = new ArrayList<>();
        onServerThread(() -> {
            execute(line.stripLeading());
            return null;
        }, produced);
        synchronized (this) {
            return List.copyOf(produced);
        }
    }

    /** Every output line so far. */
    public synchronized List<String> output() {
        return List.copyOf(lines);
    }

    /** Waits until some output line (printed before or after the call) contains the fragment. */
    public synchronized boolean await(String fragment, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (lines.stream().noneMatch(line -> line.contains(fragment))) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** The port of the profile/session API stand-in. */
    public int profileApiPort() {
        return profiles.port();
    }

    /** Disables the plugin, stops ticking and stops the profile API stand-in. */
    public void stop() throws Exception {
        if (stopped) {
            return;
        }
        stopped = true;
        onServerThread(() -> {
            if (plugin != null) {
                server.getPluginManager().disablePlugin(plugin);
            }
            return null;
        }, null);
        server.getScheduler().stop();
        profiles.stop();
        print("[INFO] Stand-in server stopped");
    }

    private void onServerThread(Callable<Void> work, List<String> produced) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.getScheduler().runTask(null, () -> {
            capture.set(produced);
            try {
                work.call();
                done.complete(null);
            } catch (Throwable throwable) {
                done.completeExceptionally(throwable);
            } finally {
                capture.remove();
            }
        });
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException exception) {
            throw exception.getCause() instanceof Exception cause ? cause : exception;
        }
    }

    private synchronized void print(String text) {
        String line = text.replaceAll("(?i)§[0-9a-fk-orx]", "");
        lines.add(line);
        List<String> produced = capture.get();
        if (produced != null) {
            produced.add(line);
        }
        if (echo) {
            System.out.println(line);
        }
        notifyAll();
    }

    private void execute(String line) {
        String[] words = line.split(" +", 3);
        String verb = words[0].toLowerCase();
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (verb) {
            case "join" -> server.join(name);
            case "quit" -> server.quit(name);
            case "op" -> server.setOp(name, true);
            case "as" -> {
                Player player = online(name);
                if (player != null) {
                    server.dispatchCommand(player, rest);
                }
            }
            case "tab" -> {
                CommandSender sender = name.equalsIgnoreCase("console") ? server.getConsoleSender() : online(name);
                if (sender != null) {
                    // The command line keeps its trailing space: "ptempo " completes the first argument.
                    String[] parts = line.split(" ", 3);
                    print("[tab] " + String.join(", ", server.tabComplete(sender, parts.length > 2 ? parts[2] : "")));
                }
            }
            case "menu" -> printMenu(online(name));
            case "click" -> click(online(name), rest);
            case "npc", "hitnpc" -> npcAction(verb, name);
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(name), rest));
            case "holo" -> printHolograms();
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            print("[stand-in] " + name + " is not online");
        }
        return player;
    }

    private void printMenu(Player player) {
        if (player == null) {
            return;
        }
        String tag = "[menu " + player.getName() + "] ";
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top.getType() == InventoryType.CRAFTING) {
            print(tag + "(no menu open)");
            return;
        }
        print(tag + player.getOpenInventory().getTitle() + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder text = new StringBuilder(tag + slot + ": " + item.getType());
            if (item.getAmount() != 1) {
                text.append(" x").append(item.getAmount());
            }
            ItemMeta meta = item.getItemMeta();
            text.append(" | ").append(meta.getDisplayName() == null ? "" : meta.getDisplayName());
            if (meta.getLore() != null && !meta.getLore().isEmpty()) {
                text.append(" | ").append(String.join(" / ", meta.getLore()));
            }
            if (meta instanceof SkullMeta skull && skull.getOwnerProfile() != null && skull.getOwnerProfile().getTextures().getSkin() != null) {
                text.append(" | skin=").append(skull.getOwnerProfile().getTextures().getSkin());
            }
            print(text.toString());
        }
    }

    /** A left click on a raw slot; if no listener cancels it, the item is picked up out of the slot. */
    private void click(Player player, String slotText) {
        if (player == null) {
            return;
        }
        int slot;
        try {
            slot = Integer.parseInt(slotText.trim());
        } catch (NumberFormatException exception) {
            print("[stand-in] click <name> <slot>");
            return;
        }
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        server.getPluginManager().callEvent(event);
        Inventory clicked = event.getClickedInventory();
        if (!event.isCancelled() && clicked != null) {
            // The item is just removed: nothing goes onto the cursor, as it would after a real
            // left click.
            clicked.setItem(clicked == view.getTopInventory() ? slot : slot - view.getTopInventory().getSize(), null);
        }
    }

    /** Right-clicks (as the named player) or damages the spawned Citizens NPC. */
    private void npcAction(String verb, String name) {
        Entity entity = null;
        if (server.getPluginManager().isPluginEnabled("Citizens")) {
            for (NPC npc : CitizensAPI.getNPCRegistry()) {
                if (npc.isSpawned()) {
                    entity = npc.getEntity();
                    break;
                }
            }
        }
        if (entity == null) {
            print("[npc] no NPC is spawned");
            return;
        }
        if (verb.equals("hitnpc")) {
            EntityDamageEvent event = new EntityDamageEvent(entity);
            server.getPluginManager().callEvent(event);
            print("[npc] damage cancelled: " + event.isCancelled());
            return;
        }
        Player player = online(name);
        if (player != null) {
            server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, entity));
        }
    }

    private void printHolograms() {
        List<Hologram> holograms = DHAPI.getHolograms();
        if (holograms.isEmpty()) {
            print("[holo] (none)");
        }
        for (Hologram hologram : holograms) {
            print("[holo] " + hologram.getName() + " @ " + hologram.getLocation());
            hologram.getLines().forEach(text -> print("[holo]   " + text));
        }
    }
}
