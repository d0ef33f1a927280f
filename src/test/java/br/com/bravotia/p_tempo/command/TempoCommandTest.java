/*
 * Drives /ptempo through console lines on a running server: each test starts it, joins players,
 * runs commands as the console or a player, and compares the printed lines, each prefixed with its
 * sender in brackets. Results that arrive later are checked with send, which looks only at lines
 * printed after the command, or with poll, which reruns the line until its output changes.
 * TimeParser is also tested directly, along with tab completion by permission, reloading of edited
 * files, and that every message key used in the main sources exists in both language files.
 */
package br.com.bravotia.p_tempo.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.ServerTest;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.util.TimeParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TempoCommandTest extends ServerTest {

    /** Runs a line and waits until a line printed since then contains the fragment; returns those lines. */
    private List<String> send(String line, String fragment) throws Exception {
        // The output size is taken before running the line, so an older line with the same
        // fragment cannot satisfy the wait.
        int from = server.output().size();
        server.run(line);
        for (long end = System.currentTimeMillis() + 10_000L; System.currentTimeMillis() < end; Thread.sleep(20L)) {
            List<String> out = server.output();
            // Only lines printed after the command count; they are returned as soon as one
            // contains the fragment, within the 10 second limit.
            List<String> fresh = out.subList(from, out.size());
            if (fresh.stream().anyMatch(l -> l.contains(fragment))) {
                return fresh;
            }
        }
        throw new AssertionError("No '" + fragment + "' after '" + line + "':\n" + String.join("\n", server.output()));
    }

    private PlayerData joined(String name) throws Exception {
        // joinLoaded waits for the data to load, so getCached returns loaded data here.
        return plugin().getPlayerTimeManager().getCached(joinLoaded(name).getUniqueId());
    }

    private void edit(String file, String old, String now) throws Exception {
        Path path = dataFile(file);
        // A plain text replace: if old is absent, the file is rewritten unchanged and no error is
        // raised.
        Files.writeString(path, Files.readString(path).replace(old, now));
    }

    @Test
    void topSaysLoadingUntilRankedThenListsFullTimes() throws Exception {
        // The ranking refresh is lowered to 1 second so the top list updates within poll's window.
        writeResource("config.yml", "ranking-segundos: 60", "ranking-segundos: 1");
        start();
        // Before any ranking has been built, the command prints the header and a loading notice.
        assertEquals(List.of("[console] Top jogadores por tempo:", "[console] O ranking ainda esta sendo carregado."),
                server.run("ptempo top"));
        joined("Steve");
        joined("Alex");
        send("ptempo tempo set Alex 2d", "Total:");
        send("ptempo tempo set Steve 1h30m", "Total:");
        // Reruns the command until Steve appears second, below Alex with 2 days.
        List<String> out = poll("as Alex ptempo top", "#2 - Steve (1 hora, 30 minutos");
        assertEquals("[Alex] Top jogadores por tempo:", out.get(0));
        assertTrue(out.get(1).startsWith("[Alex] #1 - Alex (2 dias"), out.toString());
    }

    @Test
    void openShowsTheMainMenuToAnOnlinePlayer() throws Exception {
        start();
        assertEquals(List.of("[console] Use /ptempo open <jogador>."), server.run("ptempo open"));
        assertEquals(List.of("[console] O jogador precisa estar online."), server.run("ptempo open Alex"));
        server.run("join Alex");
        // The name is matched without case, since "alex" opens the menu for Alex.
        assertEquals(List.of("[console] Menu aberto para Alex."), server.run("ptempo open alex"));
        assertEquals("[menu Alex] Menu de Tempo (27 slots)", server.run("menu Alex").get(0));
    }

    @Test
    void tempoChangesOnlineAndOfflineTotalsWithClampingAndRefusals() throws Exception {
        start();
        // Alex joins, quits and the server restarts, so Alex has a stored record but is offline
        // while the commands below change his total.
        joined("Alex");
        server.run("quit Alex");
        restart();
        joined("Steve");
        assertTrue(send("ptempo tempo set Steve 1h", "Total:").contains("[console] Tempo definido para Steve. Total: 1 hora"));
        // Removing 2h from 1h stops at 0 instead of going negative.
        assertTrue(send("ptempo tempo remove Steve 2h", "Total:").contains("[console] Tempo removido para Steve. Total: 0 segundos"));
        assertTrue(send("ptempo tempo add Steve 1h30m", "Total:").get(0).startsWith("[console] Tempo adicionado para Steve. Total: 1 hora, 30 minutos"));
        send("ptempo tempo set Alex 106751991167300d", "Total: 106751991167300 dias");
        // 106751991167300 days plus 1 day would exceed a long, so the total stops at
        // Long.MAX_VALUE seconds: 106751991167300 × 86400 + 55807 (15 h 30 min 7 s) =
        // 9223372036854775807.
        assertTrue(send("ptempo tempo add Alex 1d", "Total:")
                .contains("[console] Tempo adicionado para Alex. Total: 106751991167300 dias, 15 horas, 30 minutos, 7 segundos"));
        assertTrue(send("ptempo tempo reset Alex", "Total:").contains("[console] Tempo resetado para Alex. Total: 0 segundos"));
        assertEquals(List.of("[console] Tempo invalido. Use 30m, 1h30m, 2d ou 45s."), server.run("ptempo tempo add Steve 1x"));
        // A name with no record is refused, and no record is created for it.
        assertEquals(List.of("[console] Jogador desconhecido. Confira o nome; nenhum registro foi criado."),
                server.run("ptempo tempo add Ninguem 30m"));
        String usage = "[console] Use /ptempo tempo <add|set|remove|reset> <jogador> [tempo].";
        assertEquals(List.of(usage), server.run("ptempo tempo"));
        assertEquals(List.of(usage), server.run("ptempo tempo add Steve"));
    }

    @Test
    void timeParserAcceptsOrderedUnitsAndRefusesTheRest() {
        assertEquals(1800L, TimeParser.parseToSeconds("30m"));
        assertEquals(5400L, TimeParser.parseToSeconds("1h30m"));
        assertEquals(172_800L, TimeParser.parseToSeconds("2d"));
        assertEquals(45L, TimeParser.parseToSeconds("45s"));
        assertEquals(0L, TimeParser.parseToSeconds("0"));
        // Units ignore case and may be separated by spaces: 86400 + 7200 + 180 + 4 = 93784.
        assertEquals(93_784L, TimeParser.parseToSeconds("1D 2h 3M 4s"));
        // Refused inputs, each giving -1: null, empty, an unknown unit, a bare number other than
        // 0, a sign, units out of order or repeated, a trailing number without a unit, a unit
        // without a number, a number too large for a long, and 999999999999999 days, whose seconds
        // exceed a long.
        for (String bad : new String[] {null, "", "1x", "5", "-5m", "30m1h", "1h1h", "1h30", "m", "99999999999999999999s", "999999999999999d"}) {
            assertEquals(-1L, TimeParser.parseToSeconds(bad), bad);
        }
    }

    @Test
    void recompensaShowsResolvesAndResetsADeliveryRecord() throws Exception {
        // The reward command is replaced by one that fails, so the delivery of inicio stops for
        // review at command 0.
        writeResource("recompensas.yml", "[console] give {player} iron_ingot 5", "[console] nada {player}");
        // A cooldown of 0 lets the clicks below register one right after another.
        writeResource("config.yml", "menu-clique-cooldown-ms: 250", "menu-clique-cooldown-ms: 0");
        start();
        PlayerData steve = joined("Steve");
        send("ptempo tempo set Steve 1h", "Total:");
        server.run("as Steve ptempo");
        server.run("click Steve 11");
        send("click Steve 10", "Entrega interrompida para revisao: inicio");
        List<String> status = send("ptempo recompensa status Steve inicio", "Status:");
        // The record keeps the index of the command to run next and the failure detail, with
        // {player} left as written.
        assertTrue(status.contains("[console] Status: REVIEW_REQUIRED | Proximo comando: 0"), status.toString());
        assertTrue(status.contains("[console] Detalhe: Comando 0 retornou falha: [console] nada {player}"), status.toString());
        // retry returns the record to PENDING at the same command index, while delivered marks the
        // reward collected.
        send("ptempo recompensa resolve Steve inicio retry", "[console] Entrega inicio resolvida como retry para Steve.");
        send("ptempo recompensa status Steve inicio", "Status: PENDING | Proximo comando: 0");
        send("ptempo recompensa resolve Steve inicio delivered", "resolvida como delivered");
        send("ptempo recompensa status Steve inicio", "Status: DELIVERED");
        assertTrue(steve.isCollected("inicio"));
        // reset removes both the collected mark and the record, after which resolving a missing
        // record fails.
        send("ptempo recompensa resolve Steve inicio reset", "resolvida como reset");
        assertFalse(steve.isCollected("inicio"));
        send("ptempo recompensa status Steve inicio", "[console] Nenhum registro de entrega para Steve / inicio.");
        send("ptempo recompensa resolve Steve inicio delivered", "Nao foi possivel resolver essa entrega.");
        send("click Steve 10", "Entrega interrompida para revisao: inicio");
        send("ptempo recompensa resolve Steve inicio delivered", "resolvida como delivered");
        assertTrue(steve.isCollected("inicio"));
        // all resets every reward of the player, including records created by a new delivery
        // attempt.
        send("ptempo recompensa reset Steve all", "[console] Estado da recompensa resetado para Steve.");
        assertFalse(steve.isCollected("inicio"));
        send("ptempo recompensa status Steve inicio", "Nenhum registro de entrega para Steve / inicio.");
        // retry is refused for an id that no longer exists in recompensas.yml, while delivered and
        // reset stay possible.
        assertEquals(List.of("[console] Nao e possivel repetir: a recompensa nao existe mais no recompensas.yml. Use delivered ou reset."),
                server.run("ptempo recompensa resolve Steve antiga retry"));
        String usage = "[console] Use /ptempo recompensa <reset|status|resolve> <jogador> <id|all> [delivered|retry|reset].";
        // status does not accept all, and an unknown resolution prints the usage line.
        assertEquals(List.of(usage), server.run("ptempo recompensa status Steve all"));
        assertEquals(List.of(usage), server.run("ptempo recompensa resolve Steve inicio talvez"));
    }

    @Test
    void reloadAppliesEditedFilesAndRefusesDatabaseChanges() throws Exception {
        start();
        joined("Steve");
        // The appended lines are indented two spaces; the test relies on the default file ending
        // inside the recompensas section, so the new entry lands under it.
        Files.writeString(dataFile("recompensas.yml"), "  nova:\n    tempo: 2m\n    item: STONE\n    comandos: []\n",
                java.nio.file.StandardOpenOption.APPEND);
        edit("menus.yml", "&8Menu de Tempo", "&8Menu Novo");
        send("ptempo reload", "[console] Configuracoes, recompensas e tarefas recarregadas com seguranca.");
        assertTrue(plugin().getRewardManager().contains("nova"));
        server.run("as Steve ptempo");
        assertEquals("[menu Steve] Menu Novo (27 slots)", server.run("menu Steve").get(0));
        // Changing the SQLite file changes the fingerprint, so the reload is refused and
        // getSQLiteFile keeps the old value. The command after it shows the plugin still works.
        edit("config.yml", "arquivo: dados.db", "arquivo: outro.db");
        send("ptempo reload", "[console] Reload cancelado: Alteracoes de banco exigem reinicio completo para impedir mistura ou sobrescrita de dados.");
        assertEquals("dados.db", plugin().getSettings().getSQLiteFile());
        send("ptempo tempo set Steve 1h", "[console] Tempo definido para Steve. Total: 1 hora");
    }

    @Test
    void tabOffersSubcommandsNamesTimesAndIdsByPermission() throws Exception {
        start();
        server.run("join Steve");
        server.run("join Alex");
        // Each case gives the sender and a partial line, where a trailing space asks for the next
        // argument. The expected suggestions are joined by commas in the order printed; an empty
        // string means none. Alex, without admin permission, is offered only top.
        String[][] cases = {
            {"console ptempo ", "holograma, npc, open, recompensa, reload, tempo, top"},
            {"console ptempo re", "recompensa, reload"},
            {"console ptempo tempo ", "add, remove, reset, set"},
            {"console ptempo tempo add ", "Alex, Steve"},
            {"console ptempo tempo add Steve ", "1d, 1h30m, 30m, 45s"},
            {"console ptempo tempo reset Steve ", ""},
            {"console ptempo open S", "Steve"},
            {"console ptempo holograma ", "set, update"},
            {"console ptempo npc ", "remove, set, update"},
            {"console ptempo recompensa ", "reset, resolve, status"},
            {"console ptempo recompensa reset Steve ", "all, dedicado, hora, inicio, veterano"},
            {"console ptempo recompensa status Steve ", "dedicado, hora, inicio, veterano"},
            {"console ptempo recompensa resolve Steve hora ", "delivered, reset, retry"},
            {"Alex ptempo ", "top"},
            {"Alex ptempo tempo ", ""},
        };
        for (String[] c : cases) {
            assertEquals(List.of("[tab] " + c[1]), server.run("tab " + c[0]), c[0]);
        }
    }

    @Test
    void nonAdminsAndConsoleGetTheirRefusals() throws Exception {
        start();
        server.run("join Alex");
        // Each admin subcommand is refused by permission before its arguments are checked; "open
        // Steve" is refused even though Steve is not online.
        for (String sub : new String[] {"reload", "open Steve", "tempo add Alex 1d", "recompensa status Alex hora", "holograma set", "npc set"}) {
            assertEquals(List.of("[Alex] Sem permissao."), server.run("as Alex ptempo " + sub), sub);
        }
        assertEquals("[Alex] Top jogadores por tempo:", server.run("as Alex ptempo top").get(0));
        for (String line : new String[] {"ptempo", "ptempo holograma set", "ptempo npc set"}) {
            assertEquals(List.of("[console] Apenas jogadores podem usar esse comando."), server.run(line), line);
        }
    }

    @Test
    void englishMessagesAfterReloadAndEveryKeyTranslated() throws Exception {
        start();
        // The language changes through a reload, without a restart.
        edit("config.yml", "idioma: pt_br", "idioma: en_us");
        send("ptempo reload", "recarregadas com seguranca");
        server.run("join Alex");
        assertEquals(List.of("[console] Only players can use this command."), server.run("ptempo"));
        assertEquals(List.of("[Alex] No permission."), server.run("as Alex ptempo reload"));
        assertEquals(List.of("[console] Invalid time. Use 30m, 1h30m, 2d or 45s."), server.run("ptempo tempo add Alex 1x"));
        YamlConfiguration pt = new YamlConfiguration();
        YamlConfiguration en = new YamlConfiguration();
        pt.load(new File("src/main/resources/idiomas/pt_br.yml"));
        en.load(new File("src/main/resources/idiomas/en_us.yml"));
        // Matches only a string literal given as the first argument of a message( call, so keys
        // built at runtime are not checked. The relative paths assume the tests run from the
        // project root.
        Pattern call = Pattern.compile("message\\(\\s*\"([^\"]+)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = call.matcher(Files.readString(file));
                while (m.find()) {
                    assertNotNull(pt.getString(m.group(1)), "pt_br " + m.group(1));
                    assertNotNull(en.getString(m.group(1)), "en_us " + m.group(1));
                }
            }
        }
    }
}
