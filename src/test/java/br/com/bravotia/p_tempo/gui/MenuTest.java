/*
 * Checks the plugin's main, rewards and top menus. It renders them on the test server and reads
 * slot text through the `menu` command, or reads the created inventories and their MenuHolder
 * actions directly. Tests change config text through writeResource before start. For example,
 * three reward slots spread four rewards over two pages, and a zero click cooldown lets
 * consecutive clicks register. The static `slot` helper and NO_COOLDOWN are also used by other
 * test classes.
 */
package br.com.bravotia.p_tempo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.ServerTest;
import br.com.bravotia.p_tempo.model.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

public class MenuTest extends ServerTest {

    /**
     * Each pair is a text replacement, and the first string must match menus.yml exactly for it to
     * apply. Cutting the slots to 10, 11 and 12 puts three rewards on a page, so four rewards give
     * two pages.
     */
    static final String[] THREE_SLOTS = {"reward-slots: [10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34]", "reward-slots: [10, 11, 12]"};
    /**
     * A 0 ms click cooldown keeps back-to-back test clicks from being ignored.
     */
    public static final String[] NO_COOLDOWN = {"menu-clique-cooldown-ms: 250", "menu-clique-cooldown-ms: 0"};

    /** The `menu Steve` line of a slot, without its prefix ("" when empty). */
    public static String slot(StandInServer server, int slot) throws Exception {
        // The tag ends in ": ", so asking for slot 1 does not match the lines for slots 10 to 19.
        String tag = "[menu Steve] " + slot + ": ";
        // Each call runs the command again, so the text reflects the menu as it is at that moment.
        return server.run("menu Steve").stream().filter(l -> l.startsWith(tag)).map(l -> l.substring(tag.length())).findFirst().orElse("");
    }

    private String slot(int slot) throws Exception {
        return slot(server, slot);
    }

    /**
     * The cast assumes the inventory was built by the plugin's menu factory.
     */
    private static MenuHolder holder(Inventory inv) {
        return (MenuHolder) inv.getHolder();
    }

    /**
     * Expects an item with lore in the slot; the lines are joined with " / ", the same separator
     * the menu output and the expected strings use.
     */
    private static String lore(Inventory inv, int slot) {
        return String.join(" / ", inv.getItem(slot).getItemMeta().getLore());
    }

    @Test
    void mainMenuShowsProfilePlaceholdersAndItemActions() throws Exception {
        start();
        Player steve = joinLoaded("Steve");
        runAndAwait("ptempo tempo set Steve 45m", "Total: 45 minutos");
        // Waits for the top cache so the head's Top 1 line lists Steve.
        until(() -> !plugin().getTopCacheManager().getTop(1).isEmpty());
        server.run("as Steve ptempo");
        assertEquals("[menu Steve] Menu de Tempo (27 slots)", server.run("menu Steve").get(0));
        assertEquals("GRAY_STAINED_GLASS_PANE |  ", slot(0));
        assertEquals("CHEST | Recompensas | Veja e colete suas recompensas.", slot(11));
        String head = slot(13);
        // 45 minutes played leaves 15 minutes before the 1-hour reward, so the countdown matches
        // 1\dm, and the seconds vary with elapsed time.
        assertTrue(head.matches("PLAYER_HEAD \\| Steve \\| Tempo jogado: 45 minutos.* / Proxima recompensa em: 1\\dm \\d+s"
                + " / Recompensas prontas: 1 / Filtro: Todas \\| Ocultar entregues: nao / Dados: carregado / Top 1: Steve \\(45m \\d+s\\)"), head);
        MenuHolder holder = holder(steve.getOpenInventory().getTopInventory());
        assertEquals("open_rewards", holder.getAction(11));
        assertEquals("open_top", holder.getAction(15));
        assertEquals("close", holder.getAction(22));
        // Slot 22's close action leaves only the player's own crafting view as the top inventory.
        server.run("click Steve 22");
        assertEquals(InventoryType.CRAFTING, steve.getOpenInventory().getTopInventory().getType());
    }

    @Test
    void rewardsMenuPagesFiltersAndStoresChoices() throws Exception {
        writeResource("menus.yml", THREE_SLOTS);
        writeResource("config.yml", NO_COOLDOWN);
        start();
        Player steve = joinLoaded("Steve");
        runAndAwait("ptempo tempo set Steve 45m", "Total: 45 minutos");
        server.run("as Steve ptempo");
        server.run("click Steve 11");
        // At 45 minutes the 30-minute reward is ready, while the 1-hour reward still shows the
        // time left.
        assertEquals("IRON_INGOT | Recompensa de 30 minutos | Seus primeiros 30 minutos. / Tempo: 30m 0s / Pronta para coletar! Clique.", slot(10));
        assertTrue(slot(11).matches("GOLD_INGOT \\| Recompensa de 1 hora \\| Uma hora de jogo\\. / Tempo: 1h 0m / Faltam: 1\\dm \\d+s"), slot(11));
        // Slot 49 shows the page, slot 53 moves to the next page and slot 45 to the previous one.
        assertEquals("BOOK | Pagina 1 de 2 | 4 recompensa(s)", slot(49));
        server.run("click Steve 53");
        assertTrue(slot(10).startsWith("EMERALD | Recompensa de 1 dia"));
        assertEquals("BOOK | Pagina 2 de 2 | 4 recompensa(s)", slot(49));
        server.run("click Steve 45");
        assertEquals("BOOK | Pagina 1 de 2 | 4 recompensa(s)", slot(49));
        // Slot 48 cycles the filters in a fixed order. With 1 reward ready and 3 waiting, the
        // counts run 1, 0, 3, 4 and then wrap back to pending.
        String[][] cycle = {{"Pendentes para coletar", "1"}, {"Entregues", "0"}, {"Aguardando tempo", "3"}, {"Todas", "4"}, {"Pendentes para coletar", "1"}};
        for (String[] step : cycle) {
            server.run("click Steve 48");
            assertEquals("HOPPER | Filtro: " + step[0] + " | Clique para trocar o filtro.", slot(48));
            assertTrue(slot(49).endsWith("| " + step[1] + " recompensa(s)"));
        }
        // Slot 50 toggles the hiding of delivered rewards.
        server.run("click Steve 50");
        assertEquals("CHEST_MINECART | Ocultando entregues | Ocultar entregues: ligado", slot(50));
        // The player leaves and rejoins after the cache drops him, which shows that the pending
        // filter left by the cycle and the hide flag were saved and loaded back.
        server.run("quit Steve");
        until(() -> plugin().getPlayerTimeManager().getCached(steve.getUniqueId()) == null);
        PlayerData data = plugin().getPlayerTimeManager().getCached(joinLoaded("Steve").getUniqueId());
        assertEquals(RewardViewFilter.AVAILABLE, data.getRewardFilter());
        assertTrue(data.isHideCollectedRewards());
    }

    @Test
    void rewardStatesPageClampingAndFilterWithHideCollected() throws Exception {
        writeResource("menus.yml", THREE_SLOTS);
        start();
        Player steve = joinLoaded("Steve");
        PlayerData data = plugin().getPlayerTimeManager().getCached(steve.getUniqueId());
        // 7200 seconds unlocks the first three rewards, and collecting `hora` turns slot 11 into a
        // delivered entry with no action.
        data.setTotalSeconds(7200);
        data.collect("hora");
        MenuFactory menus = plugin().getMenuFactory();
        Inventory inv = menus.createRewards(steve, 0, RewardViewFilter.ALL, false);
        assertEquals("collect:inicio", holder(inv).getAction(10));
        assertNull(holder(inv).getAction(11));
        assertTrue(lore(inv, 11).endsWith("Ja entregue."));
        assertEquals("collect:veterano", holder(inv).getAction(12));
        assertEquals("page_next", holder(inv).getAction(53));
        assertNull(holder(inv).getAction(45));
        // Asking for page 9 of a two-page list clamps to the last page.
        inv = menus.createRewards(steve, 9, RewardViewFilter.ALL, false);
        assertEquals(Material.EMERALD, inv.getItem(10).getType());
        assertTrue(lore(inv, 10).contains("Faltam: "), lore(inv, 10));
        assertNull(holder(inv).getAction(10));
        assertTrue(inv.getItem(49).getItemMeta().getDisplayName().endsWith("Pagina 2 de 2"));
        assertEquals("page_prev", holder(inv).getAction(45));
        assertNull(holder(inv).getAction(53));
        // With hide-collected on, the delivered `hora` leaves ALL (4 to 3) and COLLECTED (1 to 0).
        // AVAILABLE counts inicio and veterano (2), and LOCKED counts the day reward (1). Every
        // case fits on one page, so page 1 clamps to "1 de 1".
        Object[][] cases = {{RewardViewFilter.ALL, true, "3"}, {RewardViewFilter.COLLECTED, true, "0"}, {RewardViewFilter.COLLECTED, false, "1"},
            {RewardViewFilter.AVAILABLE, false, "2"}, {RewardViewFilter.LOCKED, false, "1"}};
        for (Object[] c : cases) {
            inv = menus.createRewards(steve, 1, (RewardViewFilter) c[0], (Boolean) c[1]);
            assertTrue(lore(inv, 49).endsWith(c[2] + " recompensa(s)"), c[0] + " " + c[1] + ": " + lore(inv, 49));
            assertTrue(inv.getItem(49).getItemMeta().getDisplayName().endsWith("Pagina 1 de 1"));
        }
        // With `hora` hidden, slot 11 shifts to the next reward, whose item is a diamond.
        assertEquals(Material.DIAMOND, menus.createRewards(steve, 0, RewardViewFilter.ALL, true).getItem(11).getType());
    }

    @Test
    void clickBySomeoneNotTheViewerIsCancelledWithoutAction() throws Exception {
        start();
        Player steve = joinLoaded("Steve");
        Player alex = joinLoaded("Alex");
        // Alex opens Steve's main menu, so the clicker is not the viewer. The click must be
        // cancelled, leaving Alex on the same inventory with slot 11's item still in place.
        Inventory main = plugin().getMenuFactory().createMain(steve);
        alex.openInventory(main);
        server.run("click Alex 11");
        assertSame(main, alex.getOpenInventory().getTopInventory());
        assertNotNull(main.getItem(11));
    }

    @Test
    void topMenuRanksPlayersFillsEmptyRanksAndGoesBack() throws Exception {
        start();
        joinLoaded("Steve");
        joinLoaded("Alex");
        runAndAwait("ptempo tempo add Alex 3h", "Total: 3 horas");
        // Waits until both players are ranked and Alex's 3 hours (10,800 s) show in the cache, so
        // the order below is settled.
        until(() -> plugin().getTopCacheManager().getTop(2).size() == 2
                && plugin().getTopCacheManager().getTop(1).get(0).totalSeconds() >= 10_800L);
        server.run("as Steve ptempo");
        server.run("click Steve 15");
        assertTrue(slot(10).startsWith("PLAYER_HEAD | #1 Alex | Tempo: 3 horas"), slot(10));
        assertTrue(slot(11).startsWith("PLAYER_HEAD | #2 Steve | Tempo: "), slot(11));
        // Ranks with no player show a barrier placeholder, up to rank 10.
        assertEquals("BARRIER | #3 Nenhum jogador", slot(12));
        assertEquals("BARRIER | #10 Nenhum jogador", slot(23));
        // Slot 31 goes back to the main menu.
        server.run("click Steve 31");
        assertEquals("[menu Steve] Menu de Tempo (27 slots)", server.run("menu Steve").get(0));
    }

    @Test
    void openMenuRedrawsChangedSlotsAndActions() throws Exception {
        // Cutting the menu refresh from 2 seconds to 1 makes the redraw arrive quickly.
        writeResource("config.yml", "menu-segundos: 2", "menu-segundos: 1");
        start();
        Player steve = joinLoaded("Steve");
        server.run("as Steve ptempo");
        server.run("click Steve 11");
        Inventory open = steve.getOpenInventory().getTopInventory();
        assertTrue(slot(10).contains("Faltam: "));
        runAndAwait("ptempo tempo add Steve 1h", "Total: 1 hora");
        until(() -> slot(10).endsWith("Pronta para coletar! Clique."));
        // The redraw updates the same inventory in place, so the new ready state and its collect
        // action appear without reopening the menu.
        assertSame(open, steve.getOpenInventory().getTopInventory());
        server.run("click Steve 10");
        assertTrue(server.await("Gave 5 [IRON_INGOT] to Steve", 10_000L));
    }
}
