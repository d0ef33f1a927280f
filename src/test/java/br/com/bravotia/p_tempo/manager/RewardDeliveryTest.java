/*
 * Tests reward delivery end to end and at the database level. The server tests click rewards in
 * the menu and check the order of console commands, chat, title and action bar output, the stored
 * delivery status, and that a claim never runs twice, even after a command fails. The last two
 * tests skip the menu. One feeds records to RewardDeliveryPolicy.decide, and the other walks a
 * delivery through the states of DatabaseManager's async claim, begin, complete, deliver, review
 * and resolve calls.
 */
package br.com.bravotia.p_tempo.manager;

import static br.com.bravotia.p_tempo.database.RewardClaimResult.Status.ALREADY_DELIVERED;
import static br.com.bravotia.p_tempo.database.RewardClaimResult.Status.NEW_CLAIM;
import static br.com.bravotia.p_tempo.database.RewardClaimResult.Status.RESUME_PENDING;
import static br.com.bravotia.p_tempo.database.RewardClaimResult.Status.REVIEW_REQUIRED;
import static br.com.bravotia.p_tempo.gui.MenuTest.NO_COOLDOWN;
import static br.com.bravotia.p_tempo.gui.MenuTest.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.ServerTest;
import br.com.bravotia.p_tempo.database.DatabaseManager;
import br.com.bravotia.p_tempo.database.RewardClaimResult;
import br.com.bravotia.p_tempo.database.RewardDeliveryPolicy;
import br.com.bravotia.p_tempo.database.RewardDeliveryRecord;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.PlayerDataSnapshot;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RewardDeliveryTest extends ServerTest {

    /**
     * Counts every output line since start that contains the fragment, so an expected 1 proves a
     * message or command happened exactly once.
     */
    private long count(String fragment) {
        return server.output().stream().filter(line -> line.contains(fragment)).count();
    }

    private void awaitLine(String fragment) throws Exception {
        // Waits up to 10 seconds, and the fragment is also the failure message.
        assertTrue(server.await(fragment, 10_000L), fragment);
    }

    private void openRewards() throws Exception {
        server.run("as Steve ptempo");
        server.run("click Steve 11");
    }

    @Test
    void clickRunsCommandsInOrderRecordsDeliveredAndRefusesSecondClaim() throws Exception {
        // Adding {uuid} to the say command shows that both placeholders are expanded in reward
        // commands.
        writeResource("recompensas.yml", "say {player} completou", "say {player} {uuid} completou");
        writeResource("config.yml", NO_COOLDOWN);
        start();
        Player steve = joinLoaded("Steve");
        runAndAwait("ptempo tempo add Steve 2h", "Total: 2 horas");
        openRewards();
        // The output size marks where this click's lines begin, so the next six can be checked in
        // order.
        int from = server.output().size();
        server.run("click Steve 11");
        awaitLine("[Steve actionbar]");
        // A next command index of 2 after delivery means both of the reward's commands ran.
        runAndAwait("ptempo recompensa status Steve hora", "Status: DELIVERED | Proximo comando: 2");
        assertEquals(List.of("[Steve] Processando sua recompensa com seguranca...", "[console] Gave 3 [GOLD_INGOT] to Steve",
                "[Server] Steve " + steve.getUniqueId() + " completou 1 hora de jogo!", "[Steve] Voce recebeu 3 barras de ouro!",
                "[Steve title] Parabens! | 1 hora de jogo", "[Steve actionbar] Recompensa de 1 hora coletada"),
                server.output().subList(from, from + 6));
        assertTrue(slot(server, 11).endsWith("Ja entregue."));
        // A delivered slot has no action, so clicking it again prints nothing.
        assertEquals(List.of(), server.run("click Steve 11"));
        from = server.output().size();
        server.run("click Steve 12");
        awaitLine("Voce recebeu 1 diamante!");
        runAndAwait("ptempo recompensa status Steve veterano", "Status: DELIVERED");
        // Skipping the first line after the click, the diamond is given and then the top list is
        // shown to Steve.
        assertEquals(List.of("[console] Gave 1 [DIAMOND] to Steve", "[Steve] Top jogadores por tempo:"), server.output().subList(from + 1, from + 3));
        PlayerData data = plugin().getPlayerTimeManager().getCached(steve.getUniqueId());
        // Clearing the cached flag is not enough to claim again, because the stored delivery
        // record refuses it. The gold is given only once and the flag is set again.
        data.uncollect("hora");
        openRewards();
        server.run("click Steve 11");
        awaitLine("[Steve] Voce ja recebeu essa recompensa.");
        assertEquals(1, count("Gave 3 [GOLD_INGOT]"));
        assertTrue(data.isCollected("hora"));
    }

    @Test
    void failingCommandStopsInReviewWithoutRepeatsAndNoticesOnJoin() throws Exception {
        // The second command does not exist, so delivery stops after the first and the third never
        // runs.
        writeResource("recompensas.yml", "recompensas:\n", "recompensas:\n  quebrada:\n    tempo: 10m\n    item: STONE\n    comandos:\n"
                + "      - '[console] say {player} antes'\n      - '[console] comandoinexistente'\n      - '[console] say {player} depois'\n");
        writeResource("config.yml", NO_COOLDOWN);
        start();
        Player steve = joinLoaded("Steve");
        runAndAwait("ptempo tempo add Steve 15m", "Total: 15 minutos");
        openRewards();
        server.run("click Steve 10");
        awaitLine("[WARNING] Entrega interrompida");
        // A next command index of 1 means only command 0 completed.
        runAndAwait("ptempo recompensa status Steve quebrada", "Status: REVIEW_REQUIRED | Proximo comando: 1");
        assertEquals(1, count("[Steve] A entrega foi interrompida para evitar duplicacao. Avise a administracao."));
        assertEquals(1, count("[WARNING] Entrega interrompida para revisao: quebrada / Steve"));
        // A second click is refused rather than resumed, so `antes` ran once and `depois` never
        // did.
        server.run("click Steve 10");
        awaitLine("[Steve] Esta recompensa exige revisao administrativa para evitar duplicacao.");
        assertEquals(1, count("[Server] Steve antes"));
        assertEquals(0, count("depois"));
        server.run("quit Steve");
        until(() -> plugin().getPlayerTimeManager().getCached(steve.getUniqueId()) == null);
        // On rejoin, both the log and the player are told that a delivery awaits review.
        server.run("join Steve");
        awaitLine("[WARNING] Steve possui 1 entrega(s) de recompensa aguardando revisao.");
        assertEquals(1, count("[Steve] Existe uma entrega de recompensa pendente de revisao. Avise a administracao."));
    }

    @Test
    void readyNoticeComesOnceAndAgainForTheNextReward() throws Exception {
        // Both replacements go in one call: a 1-second save interval and no click cooldown.
        writeResource("config.yml", "salvar-segundos: 60", "salvar-segundos: 1", NO_COOLDOWN[0], NO_COOLDOWN[1]);
        start();
        joinLoaded("Steve");
        String notice = "[Steve] Voce tem recompensas de tempo disponiveis! Use /ptempo.";
        // 29m59s is one second short of the 30-minute reward, so the ready notice comes once time
        // passes it.
        runAndAwait("ptempo tempo set Steve 29m59s", "Total: 29 minutos");
        until(() -> count(notice) == 1);
        // Waiting over two save periods shows the notice is not repeated while the same reward
        // stays ready.
        Thread.sleep(2_100L);
        assertEquals(1, count(notice));
        openRewards();
        server.run("click Steve 10");
        awaitLine("Voce recebeu 5 barras de ferro!");
        // 59m59s is one second short of the 1-hour reward, and its readiness brings a second
        // notice.
        runAndAwait("ptempo tempo set Steve 59m59s", "Total: 59 minutos");
        until(() -> count(notice) == 2);
    }

    private static RewardDeliveryRecord record(String status, int index, String hash) {
        return new RewardDeliveryRecord(UUID.randomUUID(), "r", status, index, hash, 1L, 1L, "");
    }

    @Test
    void policyResumesOnlyPendingWithSameDefinitionAndSendsTheRestToReview() {
        // No record means a new claim, and "delivered" in lowercase is still treated as delivered.
        // PENDING resumes at its stored index when its hash matches or is empty. Any other hash,
        // EXECUTING, REVIEW_REQUIRED or a null status goes to review.
        assertEquals(NEW_CLAIM, RewardDeliveryPolicy.decide(null, "h").status());
        assertEquals(ALREADY_DELIVERED, RewardDeliveryPolicy.decide(record("delivered", 2, "x"), "h").status());
        RewardClaimResult resume = RewardDeliveryPolicy.decide(record("PENDING", 1, "h"), "h");
        assertEquals(RESUME_PENDING, resume.status());
        assertEquals(1, resume.nextCommandIndex());
        assertEquals(RESUME_PENDING, RewardDeliveryPolicy.decide(record("PENDING", 1, ""), "h").status());
        for (RewardDeliveryRecord stuck : List.of(record("PENDING", 1, "old"), record("EXECUTING", 1, "h"), record("REVIEW_REQUIRED", 1, "h"), record(null, 0, "h"))) {
            assertEquals(REVIEW_REQUIRED, RewardDeliveryPolicy.decide(stuck, "h").status(), stuck.status());
        }
    }

    @Test
    void deliveryStateMachineRunsEachCommandOnceAndDeliversOnlyWhenAllConfirmed() throws Exception {
        start();
        DatabaseManager db = plugin().getDatabaseManager();
        UUID u = UUID.randomUUID();
        PlayerDataSnapshot snapshot = new PlayerData(u, "Bob", 0L).snapshot(1L, false);
        // The claim uses "Bau" and every later call uses "bau", and they act on the same delivery.
        assertEquals(NEW_CLAIM, db.claimRewardAsync(snapshot, "Bau", "h1").get().status());
        // Beginning needs the claimed hash: h2 is refused and h1 succeeds once, while a second
        // begin of index 0 fails because it is already executing.
        assertFalse(db.beginRewardCommandAsync(u, "bau", 0, "h2").get());
        assertTrue(db.beginRewardCommandAsync(u, "bau", 0, "h1").get());
        assertFalse(db.beginRewardCommandAsync(u, "bau", 0, "h1").get());
        // Claiming while a command is executing needs review, but returning that command to
        // pending with a reason lets the next claim resume.
        assertEquals(REVIEW_REQUIRED, db.claimRewardAsync(snapshot, "bau", "h1").get().status());
        assertTrue(db.returnRewardCommandToPendingAsync(u, "bau", 0, "saiu").get());
        assertEquals(RESUME_PENDING, db.claimRewardAsync(snapshot, "bau", "h1").get().status());
        assertTrue(db.beginRewardCommandAsync(u, "bau", 0, "h1").get());
        // Completing must name the running index: 1 fails and 0 succeeds only once.
        assertFalse(db.completeRewardCommandAsync(u, "bau", 1).get());
        assertTrue(db.completeRewardCommandAsync(u, "bau", 0).get());
        assertFalse(db.completeRewardCommandAsync(u, "bau", 0).get());
        // Marking delivered with 2 commands fails while only command 0 is done, and the resume
        // then points at index 1.
        assertFalse(db.markRewardDeliveredAsync(u, "bau", 2).get());
        RewardClaimResult resume = db.claimRewardAsync(snapshot, "bau", "h1").get();
        assertEquals(List.of(RESUME_PENDING, 1), List.of(resume.status(), resume.nextCommandIndex()));
        assertTrue(db.beginRewardCommandAsync(u, "bau", 1, "h1").get());
        assertTrue(db.completeRewardCommandAsync(u, "bau", 1).get());
        assertTrue(db.markRewardDeliveredAsync(u, "bau", 2).get());
        assertEquals(ALREADY_DELIVERED, db.claimRewardAsync(snapshot, "bau", "h1").get().status());
        // After delivery the record can neither be sent to review nor retried.
        assertFalse(db.markRewardReviewRequiredAsync(u, "bau", "x").get());
        assertFalse(db.resolveRewardAsync(u, "bau", "retry", "h1").get());
        assertEquals(NEW_CLAIM, db.claimRewardAsync(snapshot, "cx", "h1").get().status());
        // Claiming "cx" with a changed hash sends it to review, and resolving with retry and the
        // new hash lets it resume.
        assertEquals(REVIEW_REQUIRED, db.claimRewardAsync(snapshot, "cx", "h2").get().status());
        assertEquals("REVIEW_REQUIRED", db.getRewardDeliveryAsync(u, "cx").get().status());
        assertTrue(db.resolveRewardAsync(u, "cx", "retry", "h2").get());
        assertEquals(RESUME_PENDING, db.claimRewardAsync(snapshot, "cx", "h2").get().status());
        assertTrue(db.beginRewardCommandAsync(u, "cx", 0, "h2").get());
        // A "delivered" resolution marks the record DELIVERED even with a command in progress, and
        // reset removes the record, so get then returns null.
        assertTrue(db.resolveRewardAsync(u, "cx", "delivered", "").get());
        assertEquals("DELIVERED", db.getRewardDeliveryAsync(u, "cx").get().status());
        assertTrue(db.resolveRewardAsync(u, "cx", "reset", "").get());
        assertNull(db.getRewardDeliveryAsync(u, "cx").get());
    }
}
