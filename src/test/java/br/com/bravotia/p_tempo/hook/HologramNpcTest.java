/*
 * Exercises the plugin's top-time hologram and its Citizens NPC on the test server. Hologram tests
 * compare the lines printed by the `holo` command once the top cache reflects a new total. NPC
 * tests drive the `ptempo npc` subcommands and check both the Citizens registry and the plugin
 * Settings that hold the NPC id and location. `onMain` lets callers run work on the server thread
 * and wait for its result.
 */
package br.com.bravotia.p_tempo.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.ServerTest;
import br.com.bravotia.p_tempo.config.Settings;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

public class HologramNpcTest extends ServerTest {

    /** Runs the call on the server thread and returns its result. */
    public static <T> T onMain(Callable<T> call) throws Exception {
        // The task completes the future with either the result or the exception, so a failure on
        // the server thread is rethrown from get. If the task has not run within 10 seconds, get
        // times out instead.
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin(), () -> {
            try {
                result.complete(call.call());
            } catch (Exception exception) {
                result.completeExceptionally(exception);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private void topIs(String first, long seconds) throws Exception {
        // Waits until the first ranked entry is `first` with at least `seconds`, so hologram
        // checks don't race the cache refresh.
        until(() -> !plugin().getTopCacheManager().getTop(1).isEmpty()
                && plugin().getTopCacheManager().getTop(1).get(0).name().equals(first)
                && plugin().getTopCacheManager().getTop(1).get(0).totalSeconds() >= seconds);
    }

    private List<String> holo() throws Exception {
        return server.run("holo");
    }

    @Test
    void hologramIsSavedDrawnUpdatedByCommandAndTimerAndKeptAcrossRestart() throws Exception {
        start();
        server.run("join Admin");
        server.run("op Admin");
        runAndAwait("ptempo tempo set Admin 2h", "Tempo definido para Admin");
        topIs("Admin", 7200);
        runAndAwait("as Admin ptempo holograma set", "[Admin] Localizacao do holograma salva e atualizada.");
        // Expected lines are a header with the saved location, a title, rank 1, and ranks 2 to 10
        // shown as dashes.
        List<String> expected = new ArrayList<>(List.of("[holo] ptempo_top @ world 0.5,64.0,0.5 yaw=0.0 pitch=0.0",
                "[holo]   Top Tempo Jogado", "[holo]   #1 Admin - 2h 0m"));
        for (int rank = 2; rank <= 10; rank++) {
            expected.add("[holo]   #" + rank + " ---");
        }
        assertEquals(expected, holo());

        runAndAwait("ptempo tempo set Admin 3h", "Tempo definido para Admin. Total: 3 horas");
        topIs("Admin", 10_800);
        // Setting 3h leaves the drawn hologram at 2h until the update command redraws it.
        assertTrue(holo().contains("[holo]   #1 Admin - 2h 0m"));
        assertEquals(List.of("[console] Holograma atualizado."), server.run("ptempo holograma update"));
        assertTrue(holo().contains("[holo]   #1 Admin - 3h 0m"));

        restart();
        // After the restart the hologram is drawn again at the saved location with the stored 3h
        // total.
        until(() -> holo().equals(expected.stream().map(line -> line.replace("2h", "3h")).toList()));
        // Lowering the hologram interval to 1 second and reloading lets the timer redraw the next
        // change without a command.
        Files.writeString(dataFile("config.yml"), Files.readString(dataFile("config.yml"))
                .replace("holograma-segundos: 60", "holograma-segundos: 1"));
        runAndAwait("ptempo reload", "recarregadas com seguranca");
        runAndAwait("ptempo tempo set Admin 4h", "Tempo definido para Admin");
        until(() -> holo().contains("[holo]   #1 Admin - 4h 0m"));
    }

    @Test
    void npcOpensTheMenuWithCooldownIgnoresDamageAndIsRemoved() throws Exception {
        start();
        server.run("join Admin");
        server.run("op Admin");
        server.run("join Steve");
        assertEquals(List.of("[Steve] Sem permissao."), server.run("as Steve ptempo npc set"));
        assertEquals(List.of("[Admin] NPC criado/movido e fixado nesta localizacao."), server.run("as Admin ptempo npc set"));
        Settings settings = plugin().getSettings();
        NPC npc = CitizensAPI.getNPCRegistry().getById(settings.getCitizensNpcId());
        // The NPC is placed at Admin's location, and Settings stores that same location.
        assertEquals("world 0.5,64.0,0.5 yaw=0.0 pitch=0.0", npc.getEntity().getLocation().toString());
        assertEquals(npc.getEntity().getLocation().toString(), settings.getCitizensNpcLocation().toString());

        server.run("npc Steve");
        assertEquals("[menu Steve] Menu de Tempo (27 slots)", server.run("menu Steve").get(0));
        Bukkit.getPlayerExact("Steve").closeInventory();
        // A click right after the menu is closed is ignored by the cooldown, while after 550 ms
        // the NPC opens the menu again.
        server.run("npc Steve");
        assertEquals(List.of("[menu Steve] (no menu open)"), server.run("menu Steve"));
        Thread.sleep(550L);
        server.run("npc Steve");
        assertEquals("[menu Steve] Menu de Tempo (27 slots)", server.run("menu Steve").get(0));
        // Damage dealt to the NPC is cancelled.
        assertEquals(List.of("[npc] damage cancelled: true"), server.run("hitnpc"));

        assertEquals(List.of("[Admin] NPC removido."), server.run("as Admin ptempo npc remove"));
        // Removal destroys the NPC and clears Settings: Citizens is disabled, the id becomes -1
        // and the location null.
        assertFalse(CitizensAPI.getNPCRegistry().iterator().hasNext());
        assertEquals(List.of("[npc] no NPC is spawned"), server.run("hitnpc"));
        assertFalse(settings.isCitizensEnabled());
        assertEquals(-1, settings.getCitizensNpcId());
        assertNull(settings.getCitizensNpcLocation());
    }

    @Test
    void citizensHookReusesRepositionsAndRecreatesTheNpc() throws Exception {
        start();
        server.run("join Admin");
        server.run("op Admin");
        server.run("as Admin ptempo npc set");
        // A second set reuses the existing NPC, so the registry holds exactly one.
        server.run("as Admin ptempo npc set");
        NPC npc = CitizensAPI.getNPCRegistry().getById(plugin().getSettings().getCitizensNpcId());
        List<NPC> all = new ArrayList<>();
        CitizensAPI.getNPCRegistry().forEach(all::add);
        assertEquals(List.of(npc), all);
        Location home = npc.getEntity().getLocation();
        // A 0.1-block drift is left alone by update, but a move to x = 5 is put back at the saved
        // home.
        npc.getEntity().teleport(new Location(home.getWorld(), 0.6, 64, 0.5));
        assertEquals(List.of("[Admin] NPC atualizado."), server.run("as Admin ptempo npc update"));
        assertEquals(0.6, npc.getEntity().getLocation().getX(), 1e-9);
        npc.getEntity().teleport(new Location(home.getWorld(), 5, 64, 0.5));
        server.run("as Admin ptempo npc update");
        assertEquals(home.toString(), npc.getEntity().getLocation().toString());

        // When the NPC is destroyed outside the plugin, update creates a new spawned NPC at the
        // saved home and stores its id.
        npc.destroy();
        server.run("as Admin ptempo npc update");
        NPC recreated = CitizensAPI.getNPCRegistry().getById(plugin().getSettings().getCitizensNpcId());
        assertTrue(recreated != npc && recreated.isSpawned());
        assertEquals(home.toString(), recreated.getEntity().getLocation().toString());
    }

    @Test
    void npcSetWithoutCitizensIsRefused() throws Exception {
        // start(false) runs without Citizens, so the set command is refused and Settings stay
        // disabled.
        start(false);
        server.run("join Admin");
        server.run("op Admin");
        assertEquals(List.of("[Admin] Citizens nao esta instalado ou ativado."), server.run("as Admin ptempo npc set"));
        assertFalse(plugin().getSettings().isCitizensEnabled());
    }
}
