/*
 * Checks the plugin's placeholders, the merge of ranking entries and the PTempoService API on a
 * running server. Tests edit config resources before start(), add players through server commands,
 * and wait with runAndAwait or until, because totals, ranking and offline values arrive later. The
 * call and papi helpers turn futures and command output into plain values.
 */
package br.com.bravotia.p_tempo.placeholder;

import static br.com.bravotia.p_tempo.hook.HologramNpcTest.onMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.ServerTest;
import br.com.bravotia.p_tempo.api.PTempoService;
import br.com.bravotia.p_tempo.manager.TopCacheManager;
import br.com.bravotia.p_tempo.model.TopEntry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlaceholderApiTest extends ServerTest {

    /**
     * Waits at most ten seconds on the future the callable returns; a failed future throws
     * ExecutionException, which the last test expects.
     */
    private static long call(Callable<CompletableFuture<Long>> call) throws Exception {
        return onMain(call).get(10, TimeUnit.SECONDS);
    }

    /**
     * Keeps only the first output line of the papi command, which starts with the [papi] prefix.
     */
    private String papi(String name, String text) throws Exception {
        return server.run("papi " + name + " " + text).get(0);
    }

    @Test
    void placeholdersGiveOnlineAndOfflineValues() throws Exception {
        start();
        server.run("join Alex");
        server.run("quit Alex");
        joinLoaded("Steve");
        runAndAwait("ptempo tempo set Alex 45m", "Tempo definido para Alex");
        runAndAwait("ptempo tempo set Steve 2h", "Tempo definido para Steve");
        // After the restart, the totals come back from storage; until waits for both players to
        // reach the ranking.
        restart();
        joinLoaded("Steve");
        until(() -> plugin().getTopCacheManager().getTop(5).size() == 2);
        String line = papi("Steve", "%ptempo_time% | %ptempo_time_short% | %ptempo_seconds% | %ptempo_ready_rewards%"
                + " | %ptempo_next_reward% | %ptempo_top1_name% | %ptempo_top_2_time_full%");
        // The optional seconds and 720\d allow a few seconds after the set. 22h 0m is the 79200 s
        // from 2h to a 24h reward; once a second has passed, it reads 21h 59m.
        assertTrue(line.matches("\\[papi] 2 horas(, \\d segundos?)? \\| 2h 0m \\| 720\\d \\| 3 \\| (22h 0m|21h 59m)"
                + " \\| Steve \\| 45 minutos"), line);
        String offline = "%ptempo_time% | %ptempo_seconds% | %ptempo_ready_rewards% | %ptempo_next_reward%";
        // Offline Alex reads 0 segundos at first; until then polls for his stored 2700 s, one
        // reward ready, and 3600 - 2700 = 900 s (15m 0s) to the next.
        assertEquals("[papi] 0 segundos", papi("Alex", "%ptempo_time%"));
        until(() -> papi("Alex", offline).equals("[papi] 45 minutos | 2700 | 1 | 15m 0s"));
    }

    @Test
    void topPlaceholdersAcceptBothFormsAndAnswerEmptyRanks() throws Exception {
        // Caps placeholder ranks at 1, so rank 2 reads as empty though the cache holds two
        // entries.
        writeResource("config.yml", "maximo-placeholder: 100", "maximo-placeholder: 1");
        start();
        joinLoaded("Steve");
        joinLoaded("Alex");
        runAndAwait("ptempo tempo set Steve 2h", "Tempo definido para Steve");
        until(() -> plugin().getTopCacheManager().getTop(5).size() == 2
                && plugin().getTopCacheManager().getTop(1).get(0).totalSeconds() >= 7200);
        // Case and the underscore after top don't matter, and nick reads as name. Ranks 0 and 2
        // give Nenhum jogador and 0. A rank beyond int range, a non-numeric rank or an unknown
        // field gives empty text, not the placeholder as written.
        assertEquals("[papi] Steve|Steve|2h 0m|Nenhum jogador|Nenhum jogador|0|||", papi("Steve",
                "%ptempo_top1_name%|%ptempo_top_1_nick%|%ptempo_TOP1_TIME%|%ptempo_top2_name%|%ptempo_top0_name%"
                        + "|%ptempo_top_2_seconds%|%ptempo_top99999999999_name%|%ptempo_topx_name%|%ptempo_top1_rank%"));
    }

    @Test
    void mergeKeepsTheHigherTotalPerPlayerSortedAndLimited() {
        UUID ana = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        UUID caio = UUID.randomUUID();
        List<TopEntry> database = List.of(new TopEntry(ana, "ana", 100), new TopEntry(bob, "bob", 500), new TopEntry(caio, "Caio", 120));
        List<TopEntry> online = List.of(new TopEntry(caio, "Kaio", 120), new TopEntry(ana, "ana", 120), new TopEntry(bob, "bob", 50));
        // The higher total per player wins: ana gets 120 from online, bob keeps 500, and caio's
        // tie at 120 takes the online name Kaio. Order is by total descending, with ana before
        // Kaio at 120, and a limit of 2 keeps two.
        assertEquals(List.of(new TopEntry(bob, "bob", 500), new TopEntry(ana, "ana", 120), new TopEntry(caio, "Kaio", 120)),
                TopCacheManager.merge(database, online, 5));
        assertEquals(2, TopCacheManager.merge(database, online, 2).size());
    }

    @Test
    void serviceReadsAndStoresRealValuesAndFailsExceptionally() throws Exception {
        writeResource("config.yml", "ranking-segundos: 60", "ranking-segundos: 1");
        start();
        PTempoService api = Bukkit.getServer().getServicesManager().load(PTempoService.class);
        server.run("join Alex");
        server.run("quit Alex");
        OfflinePlayer alex = Bukkit.getOfflinePlayer("Alex");
        Player steve = joinLoaded("Steve");
        assertEquals(3600L, call(() -> api.setSeconds(steve, 3600)));
        // The range leaves room for seconds Steve gains while online after the set; offline Alex
        // below gets exact totals.
        long added = call(() -> api.addSeconds(steve, 60));
        assertTrue(added >= 3660 && added < 3665, String.valueOf(added));
        assertTrue(onMain(() -> api.getSeconds(steve)) >= added);
        assertTrue(call(() -> api.getSecondsAsync(steve)) >= added);
        assertEquals(100L, call(() -> api.setSeconds(alex, 100)));
        assertEquals(150L, call(() -> api.addSeconds(alex, 50)));
        assertEquals(150L, call(() -> api.getSecondsAsync(alex)));
        until(() -> api.getTop(5).size() == 2 && api.getTop(5).get(1).equals(new TopEntry(alex.getUniqueId(), "Alex", 150)));
        assertEquals("Steve", api.getTop(1).get(0).name());

        // Steve's stored total must equal what addSeconds returned; then the table is dropped, so
        // the write and offline read below fail, the write with an IllegalStateException cause.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("dados.db"));
             Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery("SELECT total_seconds FROM p_tempo_players WHERE name = 'Steve'");
            assertTrue(rs.next() && rs.getLong(1) == added);
            // Closed first, since SQLite will not drop a table while a statement is still reading
            // it.
            rs.close();
            statement.execute("DROP TABLE p_tempo_players");
        }
        ExecutionException failure = assertThrows(ExecutionException.class, () -> call(() -> api.setSeconds(alex, 5)));
        assertInstanceOf(IllegalStateException.class, failure.getCause());
        assertThrows(ExecutionException.class, () -> call(() -> api.getSecondsAsync(alex)));
    }
}
