/*
 * Drives the plugin on a running test server and checks what reaches the players table, reading it
 * back over JDBC with the three helpers at the bottom. Each test starts the plugin, runs server
 * commands such as join and quit, then polls the table or the server output until the expected
 * value appears. The tests cover SQLite saves on quit and by timer, replay of the pending-saves
 * journal at start and by the retry task, and a MySQL schema repair across a restart. `awaitTotal`
 * and `total` share one query, and `sql` runs raw statements that break, restore or drop tables.
 */
package br.com.bravotia.p_tempo.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.ServerTest;
import br.com.bravotia.p_tempo.gui.RewardViewFilter;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.PlayerDataSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class StorageTest extends ServerTest {
    /**
     * The MySQL test needs this local database reachable with the ptempo/ptempo credentials that
     * `total` and `sql` send.
     */
    private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/ptempo";

    @Test
    void playTimeIsSavedOnQuitAndByTimerKeptRankedAndLoadedForPlayersOnlineAtEnable() throws Exception {
        start();
        String db = "jdbc:sqlite:" + dataFile("dados.db");
        server.run("join Steve");
        // `total` returns -1 while no row exists, so a 0 here shows that the join itself created
        // the row.
        assertEquals(0L, awaitTotal(db, "Steve", 0L));
        // Sleeping just over two seconds lets at least 2 whole seconds accrue, and the quit save
        // must then record them.
        Thread.sleep(2_100L);
        server.run("quit Steve");
        long quit = awaitTotal(db, "Steve", 2L);
        assertTrue(quit >= 2L, "quit total " + quit);
        server.stop();
        Path config = dataFile("config.yml");
        // Dropping the interval from 60 to 1 second makes the timer save show up within the
        // roughly 10 seconds that awaitTotal polls.
        Files.writeString(config, Files.readString(config).replace("salvar-segundos: 60", "salvar-segundos: 1"));
        start();
        // Both the ranking and the placeholder must report exactly the quit total, so the value
        // was read back from storage after the restart.
        poll("ptempo top", "[console] #1 - Steve (" + quit + " segundos)");
        poll("papi Steve %ptempo_seconds%", "[papi] " + quit);
        server.run("join Steve");
        // only the save timer writes while Steve stays online
        assertTrue(awaitTotal(db, "Steve", quit + 2L) >= quit + 2L);
        P_Tempo plugin = JavaPlugin.getPlugin(P_Tempo.class);
        UUID steve = Server.offlineUuid("Steve");
        PlayerData[] data = new PlayerData[1];
        // Disable and enable run on the server thread through the scheduler while the test thread
        // blocks for up to 30 seconds. The cache is read right after enable, so a non-null entry
        // means players already online were loaded during enable.
        CompletableFuture.runAsync(() -> {
            PluginManager manager = Bukkit.getServer().getPluginManager();
            manager.disablePlugin(plugin);
            manager.enablePlugin(plugin);
            data[0] = plugin.getPlayerTimeManager().getCached(steve);
        }, task -> Bukkit.getScheduler().runTask(null, task)).get(30L, TimeUnit.SECONDS);
        assertNotNull(data[0], "Steve not loaded at enable");
        // Loading may finish later, so this waits up to 100 × 50 ms = 5 seconds for isLoaded
        // before the total is read.
        for (int i = 0; i < 100 && !data[0].isLoaded(); i++) {
            Thread.sleep(50L);
        }
        assertTrue(data[0].getTotalSeconds() >= quit + 2L, "loaded " + data[0].getTotalSeconds());
    }

    @Test
    void journaledSavesReachSqlAtStartAndThroughTheRetryTask() throws Exception {
        // With the retry interval cut from 30 to 1 second, the retry task runs soon after SQL
        // becomes usable again.
        writeResource("config.yml", "reenvio-pendentes-segundos: 30", "reenvio-pendentes-segundos: 1");
        Path journal = dataFile("pending-player-saves.dat");
        // Alex's 5000-second snapshot is journaled before start, so startup must move it into SQL
        // and then delete the journal file.
        new PendingPlayerSaveStore(journal).put(new PlayerDataSnapshot(Server.offlineUuid("Alex"), "Alex", 5000L,
                RewardViewFilter.ALL, false, Set.of()));
        start();
        String db = "jdbc:sqlite:" + dataFile("dados.db");
        assertTrue(server.await("Recuperados 1 salvamentos pendentes durante a inicializacao.", 1L));
        assertFalse(Files.exists(journal));
        assertEquals(5000L, total(db, "Alex"));
        // a save that SQL refuses lands in the journal; the retry task writes it once SQL is back
        server.run("join Alex");
        poll("papi Alex %ptempo_seconds%", "[papi] 50");
        // Renaming the table makes the quit save fail; renaming it back lets the retry task drain
        // the journal.
        sql(db, "ALTER TABLE p_tempo_players RENAME TO p_tempo_off");
        server.run("quit Alex");
        assertTrue(server.await("Snapshot de Alex permanece preservado na fila de emergencia.", 10_000L));
        assertTrue(Files.exists(journal));
        sql(db, "ALTER TABLE p_tempo_off RENAME TO p_tempo_players");
        assertTrue(server.await("Recuperados 1 salvamentos pendentes do banco.", 10_000L));
        assertFalse(Files.exists(journal));
        // The check uses >= because the time between join and quit can add to the 5000 seconds.
        assertTrue(total(db, "Alex") >= 5000L);
    }

    @Test
    void mysqlStorageKeepsTotalAcrossRestart() throws Exception {
        // Switching the storage type in the bundled config before start makes the plugin connect
        // to MySQL.
        writeResource("config.yml", "tipo: sqlite", "tipo: mysql");
        // The nanoTime remainder gives up to 8 digits, e.g. My12345678, so rows left by earlier
        // runs are unlikely to match this name.
        String name = "My" + System.nanoTime() % 100_000_000L;
        try {
            start();
            assertTrue(server.await("Storage: MYSQL", 1L));
            server.run("join " + name);
            assertEquals(0L, awaitTotal(MYSQL, name, 0L));
            Thread.sleep(2_100L);
            server.run("quit " + name);
            long quit = awaitTotal(MYSQL, name, 2L);
            assertTrue(quit >= 2L, "quit total " + quit);
            server.stop();
            // a missing column is added back; an older journaled capture does not overwrite the row
            sql(MYSQL, "ALTER TABLE p_tempo_players DROP COLUMN hide_collected_rewards");
            new PendingPlayerSaveStore(dataFile("pending-player-saves.dat")).put(new PlayerDataSnapshot(
                    Server.offlineUuid(name), name, 1L, RewardViewFilter.ALL, false, Set.of(), 1_000L));
            start();
            poll("papi " + name + " %ptempo_seconds%", "[papi] " + quit);
            assertEquals(quit, total(MYSQL, name));
        } finally {
            server.stop();
            sql(MYSQL, "DROP TABLE IF EXISTS p_tempo_players, p_tempo_rewards, p_tempo_meta");
        }
    }

    /**
     * Polls up to 100 more times, 100 ms apart (about 10 seconds), and returns the last value
     * read. That value may still be below minimum, or -1, so callers assert on it.
     */
    private static long awaitTotal(String url, String name, long minimum) throws Exception {
        long total = total(url, name);
        for (int i = 0; i < 100 && total < minimum; i++) {
            Thread.sleep(100L);
            total = total(url, name);
        }
        return total;
    }

    /**
     * Returns -1 when no row has the name. The same credentials are sent for both the SQLite and
     * the MySQL URLs.
     */
    private static long total(String url, String name) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "ptempo", "ptempo");
             PreparedStatement statement = connection.prepareStatement("SELECT total_seconds FROM p_tempo_players WHERE name = ?")) {
            statement.setString(1, name);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1L;
            }
        }
    }

    /**
     * Runs a single statement and ignores any result; it is used here only for DDL.
     */
    private static void sql(String url, String statement) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "ptempo", "ptempo")) {
            connection.createStatement().execute(statement);
        }
    }
}
