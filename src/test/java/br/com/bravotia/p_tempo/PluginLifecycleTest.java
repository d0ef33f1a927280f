/*
 * Starts a server on a fresh temporary folder and checks three enable outcomes. A normal start
 * must copy the default files, create the SQLite tables and register the command and the
 * PTempoService. A recompensas.yml without its root section must leave the plugin disabled. A
 * database file held by another connection must disable the plugin and release every handle on the
 * file.
 */
package br.com.bravotia.p_tempo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.api.PTempoService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends ServerTest {

    @Test
    void enableCopiesDefaultsCreatesTablesAndRegistersCommandAndService() throws Exception {
        start();
        assertTrue(server.await("P_Tempo 1.3 iniciado com sucesso.", 10_000L));
        for (String file : new String[] {"config.yml", "recompensas.yml", "menus.yml", "idiomas/pt_br.yml", "idiomas/en_us.yml", "dados.db"}) {
            assertTrue(Files.isRegularFile(dataFile(file)), file);
        }
        Set<String> tables = new HashSet<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("dados.db"));
             ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        // containsAll allows other tables to exist beside the three required ones.
        assertTrue(tables.containsAll(Set.of("p_tempo_players", "p_tempo_rewards", "p_tempo_meta")), tables.toString());
        assertNotNull(Bukkit.getServer().getServicesManager().load(PTempoService.class));
        assertTrue(server.run("ptempo").contains("[console] Apenas jogadores podem usar esse comando."));
    }

    @Test
    void rewardsFileWithoutRootSectionDisablesThePlugin() throws Exception {
        // The parent of dataFile("x") is the plugin data folder; it is created so a file can be
        // written there before start.
        Files.createDirectories(dataFile("x").getParent());
        // Written before start; the test relies on the plugin keeping this file instead of copying
        // the default over it.
        Files.writeString(dataFile("recompensas.yml"), "outra-coisa: 1\n");
        start();
        assertTrue(server.await("Nenhuma secao 'recompensas' encontrada em recompensas.yml", 10_000L));
        assertFalse(Bukkit.getServer().getPluginManager().isPluginEnabled("P_Tempo"));
    }

    @Test
    void databaseLockedAtStartDisablesThePluginAndLeavesNoConnectionOpen() throws Exception {
        Files.createDirectories(dataFile("x").getParent());
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + dataFile("dados.db"))) {
            other.createStatement().execute("CREATE TABLE t (i INTEGER)");
            // With auto-commit off, the INSERT below opens a write transaction that holds the lock
            // until this try block closes the connection.
            other.setAutoCommit(false);
            // another program writing to the file keeps it from switching to WAL
            other.createStatement().execute("INSERT INTO t VALUES (1)");
            // The server starts inside the try block so the lock is held for the whole enable
            // attempt.
            start();
            assertTrue(server.await("P_Tempo nao pode ser iniciado: [SQLITE_BUSY]", 10_000L));
        }
        assertFalse(Bukkit.getServer().getPluginManager().isPluginEnabled("P_Tempo"));
        // toRealPath resolves links so the path compares equal to the targets read from
        // /proc/self/fd.
        Path file = dataFile("dados.db").toRealPath();
        // Polls this JVM's open descriptors (Linux /proc) until none points at the database. A
        // descriptor that closes between the listing and the read throws, and is counted as not
        // pointing there.
        until(() -> {
            try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
                return descriptors.noneMatch(descriptor -> {
                    try {
                        return Files.readSymbolicLink(descriptor).equals(file);
                    } catch (IOException closed) {
                        return false;
                    }
                });
            }
        });
    }
}
