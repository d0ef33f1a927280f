package br.com.bravotia.p_tempo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plugin in a temporary folder and stops it after each test.
 */
public abstract class ServerTest {

    @TempDir
    protected Path folder;
    protected StandInServer server;

    public interface Check {
        boolean ok() throws Exception;
    }

    public static P_Tempo plugin() {
        return JavaPlugin.getPlugin(P_Tempo.class);
    }

    /** Waits up to ten seconds for the check to hold. */
    public static void until(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(20L);
        }
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    protected StandInServer start() throws Exception {
        return start(true);
    }

    protected StandInServer start(boolean citizens) throws Exception {
        server = StandInServer.start(folder, citizens);
        return server;
    }

    /** Stops the running server and starts a new one on the same folder. */
    protected StandInServer restart() throws Exception {
        server.stop();
        return start();
    }

    protected Path dataFile(String name) {
        return folder.resolve("plugins/P_Tempo").resolve(name);
    }

    /**
     * Writes a default resource into the data folder before start, with each pair of strings
     * replaced (old, new, old, new ...).
     */
    protected void writeResource(String name, String... replacements) throws Exception {
        String text;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            text = new String(in.readAllBytes());
        }
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(dataFile(name).getParent());
        Files.writeString(dataFile(name), text);
    }

    /** Joins and waits until the player's data is loaded. */
    protected Player joinLoaded(String name) throws Exception {
        server.run("join " + name);
        Player player = Bukkit.getPlayerExact(name);
        until(() -> plugin().getPlayerTimeManager().getCached(player.getUniqueId()).isLoaded());
        return player;
    }

    /** Runs a line again until its own output contains the fragment; returns that output. */
    protected List<String> poll(String line, String fragment) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100L)) {
            List<String> out = server.run(line);
            if (out.stream().anyMatch(l -> l.contains(fragment))) {
                return out;
            }
        }
        throw new AssertionError("'" + line + "' never gave '" + fragment + "':\n" + String.join("\n", server.output()));
    }

    /** Runs a console line and asserts that some output line contains the fragment in time. */
    protected void runAndAwait(String line, String fragment) throws Exception {
        server.run(line);
        if (!server.await(fragment, 10_000L)) {
            throw new AssertionError("No output containing '" + fragment + "' after '" + line + "':\n"
                    + String.join("\n", server.output()));
        }
    }
}
