/*
 * Keeps each player's play-time record in a concurrent in-memory cache. A record is loaded from
 * the database asynchronously on first access, and snapshots are saved on a repeating timer, on
 * quit and after admin edits. Database futures may complete off the main thread, so callbacks that
 * touch the cache or players go through runMain, which runs them on the server thread and drops
 * them once the plugin is disabled. The pendingUnload set settles quits that race with a load or
 * save, so a record is evicted only after its final save and only if the player has not come back.
 * Reward collection is a sequence decided by the database: a claim is registered, then each
 * command is reserved, run and confirmed in order, and any uncertain step goes to administrative
 * review rather than being retried.
 */
package br.com.bravotia.p_tempo.manager;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.database.RewardDeliveryRecord;
import br.com.bravotia.p_tempo.gui.RewardViewFilter;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.PlayerDataSnapshot;
import br.com.bravotia.p_tempo.model.Reward;
import br.com.bravotia.p_tempo.model.TopEntry;
import br.com.bravotia.p_tempo.util.RewardDefinitionHasher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class PlayerTimeManager {
    /**
     * Parses legacy section-sign formatted text into Adventure components, which showTitle and
     * sendActionBar need.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();
    private final P_Tempo plugin;
    /**
     * One record per UUID, including records that are still loading or whose load failed;
     * evictions use remove(key, value) so a late callback never drops a newer record for the same
     * UUID.
     */
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();
    /**
     * UUIDs whose player quit while a load or save was still running; the completing callback
     * removes the mark and decides on eviction, and getOrLoad clears it on rejoin, which cancels
     * that eviction.
     */
    private final Set<UUID> pendingUnload = ConcurrentHashMap.newKeySet();
    /**
     * Keys of the form "uuid:rewardId" for claims currently running on this server; add returning
     * false means a claim for the same player and reward is already in flight.
     */
    private final Set<String> rewardClaimsInProgress = ConcurrentHashMap.newKeySet();
    /**
     * Handle of the repeating save timer, or null while stopped.
     */
    private BukkitTask saveTask;

    public PlayerTimeManager(P_Tempo plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the cached record, reviving it if a quit was pending; otherwise inserts a LOADING
     * record and starts the async load. Because of putIfAbsent, when two calls race only the one
     * that inserted starts a load, and both return the same instance.
     */
    public PlayerData getOrLoad(Player player) {
        PlayerData existing = cache.get(player.getUniqueId());
        if (existing != null) {
            // Clearing the mark tells the pending unload or load callback that the player is back,
            // so that callback keeps the record cached.
            pendingUnload.remove(player.getUniqueId());
            existing.setName(player.getName());
            // Live tracking restarts here because unload stopped it when the player quit.
            existing.startLiveTracking(System.currentTimeMillis());
            return existing;
        }

        PlayerData localOnly = new PlayerData(player.getUniqueId(), player.getName(),
                0L, PlayerData.LoadState.LOADING);
        // Tracking starts before the load finishes so time played while loading is not lost;
        // mergeLoaded later folds the stored data into this same instance.
        localOnly.startLiveTracking(System.currentTimeMillis());
        PlayerData previous = cache.putIfAbsent(player.getUniqueId(), localOnly);
        PlayerData data = previous == null ? localOnly : previous;

        if (previous == null) {
            beginAsyncLoad(data, player.getName());
        }

        return data;
    }

    public PlayerData getCached(UUID uuid) {
        return cache.get(uuid);
    }

    /**
     * Completes on the main thread. On failure the record is marked failed and kept while the
     * player is online. On success the stored data is merged in, and then the record is either
     * saved and released, if the player already left, or used to send the join notices.
     */
    private void beginAsyncLoad(PlayerData target, String currentName) {
        plugin.getDatabaseManager().loadPlayerAsync(target.getUuid(), currentName)
                .whenComplete((loaded, throwable) -> runMain(() -> {
                    // A null result is treated the same as an exception, so a missing record never
                    // becomes a zero-second record that a later save could write back.
                    if (throwable != null || loaded == null) {
                        target.markLoadFailed();
                        plugin.getLogger().warning("Dados de " + currentName
                                + " nao foram carregados; o plugin nao sobrescrevera o banco nesta sessao.");
                        Player player = Bukkit.getPlayer(target.getUuid());
                        if (player != null) {
                            player.sendMessage(plugin.getSettings().message("dados-falha",
                                    "&cNao foi possivel carregar seus dados de tempo. Avise a administracao."));
                        }
                        // Evicted only when the player already left during the load.
                        if (pendingUnload.remove(target.getUuid())) {
                            // Two-argument remove only evicts if the slot still holds this exact
                            // record.
                            cache.remove(target.getUuid(), target);
                        }
                        return;
                    }

                    // The current time is passed so the merge and live tracking agree on one
                    // instant.
                    target.mergeLoaded(loaded, System.currentTimeMillis());
                    target.setName(currentName);
                    Player player = Bukkit.getPlayer(target.getUuid());
                    // The player quit during the load, or is marked for unload: stop tracking and
                    // write the merged data right away, since unload skipped the save while the
                    // record was still loading.
                    if (player == null || !player.isOnline() || pendingUnload.contains(target.getUuid())) {
                        target.stopLiveTracking();
                        PlayerDataSnapshot snapshot = target.snapshot(System.currentTimeMillis(), false);
                        plugin.getDatabaseManager().savePlayerAsync(snapshot)
                                .whenComplete((saved, saveError) -> runMain(() -> {
                                    // The mark is cleared whatever the save result was, so a
                                    // failed save never leaves the UUID stuck in pendingUnload.
                                    pendingUnload.remove(target.getUuid());
                                    // Re-checked after the save because the player may have
                                    // rejoined meanwhile, in which case the record must stay
                                    // cached.
                                    if (Bukkit.getPlayer(target.getUuid()) == null) {
                                        cache.remove(target.getUuid(), target);
                                    }
                                }));
                    } else {
                        // Only for a player who is still online: announce claimable rewards, then
                        // ask the database about deliveries waiting for review.
                        notifyIfReady(player, target);
                        notifyReviewRequired(player);
                    }
                }));
    }

    /**
     * Live seconds are folded into the total and tracking stops before anything else, so the
     * snapshot below holds the final session time.
     */
    public void unload(Player player) {
        PlayerData data = cache.get(player.getUniqueId());
        if (data == null) {
            return;
        }

        data.setName(player.getName());
        data.syncLiveSeconds(System.currentTimeMillis());
        data.stopLiveTracking();

        // If the record is still loading, the load callback sees the pending mark and does the
        // save and eviction itself.
        if (!data.isLoaded()) {
            pendingUnload.add(player.getUniqueId());
            // A failed load has nothing safe to save, so the record is dropped now and the next
            // join starts a fresh load.
            if (data.getLoadState() == PlayerData.LoadState.FAILED) {
                pendingUnload.remove(player.getUniqueId());
                cache.remove(player.getUniqueId(), data);
            }
            return;
        }

        pendingUnload.add(player.getUniqueId());
        PlayerDataSnapshot snapshot = data.snapshot(System.currentTimeMillis(), false);
        // If the mark is already gone, getOrLoad ran for a rejoin and resumed tracking, so this
        // callback leaves the record alone.
        plugin.getDatabaseManager().savePlayerAsync(snapshot).whenComplete((saved, error) -> runMain(() -> {
            if (!pendingUnload.remove(player.getUniqueId())) {
                return;
            }
            Player onlineAgain = Bukkit.getPlayer(player.getUniqueId());
            // The mark survived but the player is online again without having gone through
            // getOrLoad, so tracking is resumed here instead of evicting a live player's record.
            if (onlineAgain != null && onlineAgain.isOnline()) {
                data.startLiveTracking(System.currentTimeMillis());
            } else {
                cache.remove(player.getUniqueId(), data);
            }
        }));
    }

    /**
     * Calls stop first so calling start or restart twice never leaves two timers running. Bukkit
     * counts 20 ticks per second: with 60 task seconds the period is 1200 ticks, and the first run
     * also comes one period after start.
     */
    public void start() {
        stop();
        long period = 20L * plugin.getSettings().getTaskSeconds();
        saveTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAndSave, period, period);
    }

    public void restart() {
        start();
    }

    public void stop() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * Runs on the main thread because runTaskTimer is synchronous. getOrLoad also starts a load
     * for any online player who has no record yet. Only loaded records are snapshotted, all in one
     * batch, and the ranking cache is refreshed after the save is queued.
     */
    private void tickAndSave() {
        long now = System.currentTimeMillis();
        List<PlayerDataSnapshot> snapshots = new ArrayList<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = getOrLoad(player);
            data.setName(player.getName());
            // The same now is passed to sync and to snapshot, so every snapshot in the batch
            // refers to one instant.
            data.syncLiveSeconds(now);

            if (data.isLoaded()) {
                snapshots.add(data.snapshot(now, false));
                notifyIfReady(player, data);
            }
        }

        plugin.getDatabaseManager().savePlayersBatchAsync(snapshots);
        plugin.getTopCacheManager().refresh();
    }

    /**
     * Edge-triggered: the chat notice is sent once when rewards become claimable, and the flag is
     * reset only when none are claimable, so the next reward to become available notifies again.
     */
    private void notifyIfReady(Player player, PlayerData data) {
        if (!data.isLoaded() || !plugin.getSettings().isChatNotifyEnabled()) {
            return;
        }

        // Uses the live-inclusive total, so seconds played since the last sync count toward
        // availability.
        List<Reward> ready = plugin.getRewardManager().available(
                getCurrentTotalSeconds(data), data.getCollectedRewards());
        if (!ready.isEmpty()) {
            if (!data.isNotified()) {
                player.sendMessage(plugin.getSettings().getChatNotifyMessage());
                data.setNotified(true);
            }
        } else {
            data.setNotified(false);
        }
    }

    /**
     * The reply can arrive after the player quit, hence the online check; the count logged is the
     * size of the returned list.
     */
    private void notifyReviewRequired(Player player) {
        plugin.getDatabaseManager().getReviewRequiredRewardsAsync(player.getUniqueId(), 5)
                .thenAccept(records -> runMain(() -> {
                    if (!player.isOnline() || records.isEmpty()) {
                        return;
                    }
                    player.sendMessage(plugin.getSettings().message(
                            "recompensa-revisao-pendente",
                            "&cExiste uma entrega de recompensa pendente de revisao. Avise a administracao."));
                    plugin.getLogger().warning(player.getName() + " possui "
                            + records.size() + " entrega(s) de recompensa aguardando revisao.");
                }));
    }

    /**
     * Negative targets are clamped to zero; the operation ignores the current value.
     */
    public void setTotalSeconds(OfflinePlayer target, long totalSeconds, Consumer<TimeOperationResult> callback) {
        modifyTime(target, ignored -> Math.max(0L, totalSeconds), callback);
    }

    /**
     * A negative amount becomes 0, so add never subtracts; safeAdd stops at Long.MAX_VALUE instead
     * of wrapping around.
     */
    public void addSeconds(OfflinePlayer target, long amount, Consumer<TimeOperationResult> callback) {
        modifyTime(target, current -> safeAdd(current, Math.max(0L, amount)), callback);
    }

    /**
     * Negative amounts become 0 and the result never goes below 0; removing 500 from 300 gives 0.
     */
    public void removeSeconds(OfflinePlayer target, long amount, Consumer<TimeOperationResult> callback) {
        modifyTime(target, current -> Math.max(0L, current - Math.max(0L, amount)), callback);
    }

    /**
     * For an online player the cached record is changed on the main thread and then saved. For an
     * offline player the record is loaded, changed and saved off the main thread, and the cache is
     * not touched. In both branches the callback runs on the main thread and reports the total
     * that was saved.
     */
    private void modifyTime(OfflinePlayer target,
                            LongUnaryOperator operation,
                            Consumer<TimeOperationResult> callback) {
        Player online = target.getPlayer();
        if (online != null && online.isOnline()) {
            PlayerData data = getOrLoad(online);
            // Applying the operation to a record whose stored total is not merged yet would be
            // lost or overwritten by the merge, so the edit is refused.
            if (!data.isLoaded()) {
                callback.accept(TimeOperationResult.failure("Dados ainda estao carregando"));
                return;
            }
            // The sync comes first so seconds played up to now are included before the operation
            // reads the total.
            data.syncLiveSeconds(System.currentTimeMillis());
            data.setTotalSeconds(operation.applyAsLong(data.getTotalSeconds()));
            // Marks the player as already notified when rewards are now claimable, so the next
            // tick's notifyIfReady stays quiet for them.
            updateNotificationState(data);
            PlayerDataSnapshot snapshot = data.snapshot(System.currentTimeMillis(), false);
            // Success needs both a TRUE result and no exception; a null or FALSE result counts as
            // a save failure.
            plugin.getDatabaseManager().savePlayerAsync(snapshot).whenComplete((success, throwable) -> runMain(() ->
                    callback.accept(Boolean.TRUE.equals(success) && throwable == null
                            ? TimeOperationResult.success(snapshot.totalSeconds())
                            : TimeOperationResult.failure("Falha ao salvar no banco"))));
            return;
        }

        String name = target.getName() == null ? "Desconhecido" : target.getName();
        plugin.getDatabaseManager().loadPlayerAsync(target.getUniqueId(), name)
                .thenCompose(loadedData -> {
                    loadedData.setTotalSeconds(operation.applyAsLong(loadedData.getTotalSeconds()));
                    PlayerDataSnapshot loadedSnapshot = loadedData.snapshot(System.currentTimeMillis(), false);
                    return plugin.getDatabaseManager().savePlayerAsync(loadedSnapshot)
                            .thenApply(saved -> saved
                                    ? TimeOperationResult.success(loadedSnapshot.totalSeconds())
                                    : TimeOperationResult.failure("Falha ao salvar no banco"));
                })
                .exceptionally(error -> TimeOperationResult.failure("Falha ao carregar o jogador"))
                .thenAccept(result -> runMain(() -> callback.accept(result)));
    }

    private void updateNotificationState(PlayerData data) {
        data.setNotified(!plugin.getRewardManager()
                .available(data.getTotalSeconds(), data.getCollectedRewards()).isEmpty());
    }

    /**
     * Checks the local state first: null reward, record still loading, already collected, not
     * enough time, or a claim already running. Each of these sends a message, runs completion and
     * returns. Past them, the database claim decides whether delivery starts fresh, resumes or
     * stops.
     */
    public void collect(Player player, Reward reward, Runnable completion) {
        if (reward == null) {
            player.sendMessage(plugin.getSettings().message("recompensa-invalida", "&cRecompensa invalida."));
            completion.run();
            return;
        }

        PlayerData data = getOrLoad(player);
        if (!data.isLoaded()) {
            player.sendMessage(plugin.getSettings().message("dados-carregando",
                    "&eSeus dados ainda estao carregando. Tente novamente em instantes."));
            completion.run();
            return;
        }

        // Folding in live seconds first lets time played since the last tick count: a reward
        // needing 3600 seconds passes with 3590 stored plus 15 live.
        data.syncLiveSeconds(System.currentTimeMillis());
        if (data.isCollected(reward.id())) {
            player.sendMessage(plugin.getSettings().message("recompensa-ja-coletada", "&eVoce ja recebeu essa recompensa."));
            completion.run();
            return;
        }
        if (data.getTotalSeconds() < reward.requiredSeconds()) {
            player.sendMessage(plugin.getSettings().message("recompensa-sem-tempo", "&cVoce ainda nao possui tempo suficiente."));
            completion.run();
            return;
        }

        // For a reward id "vip" the key is the UUID string followed by ":vip"; the lock is
        // released in finishRewardClaim.
        String claimKey = player.getUniqueId() + ":" + reward.id();
        if (!rewardClaimsInProgress.add(claimKey)) {
            player.sendMessage(plugin.getSettings().message("recompensa-em-processamento", "&eEsta recompensa ja esta sendo processada."));
            completion.run();
            return;
        }

        player.sendMessage(plugin.getSettings().message("recompensa-processando",
                "&eProcessando sua recompensa com seguranca..."));

        // The database decides whether the delivery may start before any command runs.
        PlayerDataSnapshot snapshot = data.snapshot(System.currentTimeMillis(), false);
        // The hash of the reward definition is sent with the claim and again with each command
        // reservation.
        String definitionHash = RewardDefinitionHasher.hash(reward);
        plugin.getDatabaseManager().claimRewardAsync(snapshot, reward.id(), definitionHash)
                .thenAccept(result -> runMain(() -> {
                    switch (result.status()) {
                        case FAILED -> {
                            player.sendMessage(plugin.getSettings().message("recompensa-erro-banco",
                                    "&cNao foi possivel registrar a recompensa. Nada foi entregue; tente novamente."));
                            finishRewardClaim(claimKey, completion);
                        }
                        case ALREADY_DELIVERED -> {
                            // The database already holds this delivery, so the local collected set
                            // is brought in line with it.
                            data.collect(reward.id());
                            player.sendMessage(plugin.getSettings().message("recompensa-ja-coletada",
                                    "&eVoce ja recebeu essa recompensa."));
                            finishRewardClaim(claimKey, completion);
                        }
                        case REVIEW_REQUIRED -> {
                            player.sendMessage(plugin.getSettings().message("recompensa-revisao",
                                    "&cEsta recompensa exige revisao administrativa para evitar duplicacao."));
                            plugin.getLogger().warning("Entrega de " + reward.id() + " para "
                                    + player.getName() + " requer revisao: " + result.message());
                            finishRewardClaim(claimKey, completion);
                        }
                        // Resumes at the index the database reports as the next unfinished
                        // command, so commands already confirmed are not run again.
                        case RESUME_PENDING -> {
                            player.sendMessage(plugin.getSettings().message("recompensa-pendente",
                                    "&eUma entrega pendente sera retomada do ponto seguro."));
                            continueRewardDelivery(player, data, reward, definitionHash,
                                    result.nextCommandIndex(), claimKey, completion);
                        }
                        case NEW_CLAIM -> continueRewardDelivery(player, data, reward, definitionHash,
                                0, claimKey, completion);
                        default -> {
                        }
                    }
                }));
    }

    // Runs the commands one by one, recording each step's progress in the database.
    private void continueRewardDelivery(Player player, PlayerData data, Reward reward,
                                        String definitionHash, int commandIndex, String claimKey,
                                        Runnable completion) {
        // The database progress is left as it is, so a later claim comes back as a pending
        // delivery and continues from this index.
        if (!player.isOnline()) {
            plugin.getLogger().info("Entrega " + reward.id() + " pausada antes do comando "
                    + commandIndex + "; sera retomada quando o jogador tentar novamente.");
            finishRewardClaim(claimKey, completion);
            return;
        }

        // Past the last command, delivery is finalized; a reward with no commands is finalized at
        // index 0.
        if (commandIndex >= reward.commands().size()) {
            finalizeRewardDelivery(player, data, reward, claimKey, completion);
            return;
        }

        // Each step follows the same order: reserve the command in the database, run it, then
        // confirm it, and only after that move to the next index.
        plugin.getDatabaseManager().beginRewardCommandAsync(
                        player.getUniqueId(), reward.id(), commandIndex, definitionHash)
                .thenAccept(started -> runMain(() -> {
                    if (!started) {
                        player.sendMessage(plugin.getSettings().message("recompensa-revisao",
                                "&cEsta recompensa exige revisao administrativa para evitar duplicacao."));
                        plugin.getLogger().warning("Nao foi possivel reservar o comando "
                                + commandIndex + " da recompensa " + reward.id() + " para "
                                + player.getName() + ".");
                        finishRewardClaim(claimKey, completion);
                        return;
                    }

                    // The player may have left while the reservation was pending; the reserved
                    // step is handed back to pending so a later claim can run it, and the lock is
                    // released once that write finishes.
                    if (!player.isOnline()) {
                        plugin.getDatabaseManager().returnRewardCommandToPendingAsync(
                                        player.getUniqueId(), reward.id(), commandIndex,
                                        "Jogador desconectou antes do comando ser executado")
                                .whenComplete((ignoredReturn, returnError) -> runMain(() ->
                                        finishRewardClaim(claimKey, completion)));
                        return;
                    }

                    // With three commands, indexes 0, 1 and 2 each go through this block and index
                    // 3 reaches finalizeRewardDelivery.
                    String command = reward.commands().get(commandIndex);
                    boolean commandSucceeded = executeRewardCommand(player, command);
                    if (!commandSucceeded) {
                        // A failure sends the delivery to review instead of repeating the command.
                        String error = "Comando " + commandIndex + " retornou falha: " + command;
                        plugin.getDatabaseManager().markRewardReviewRequiredAsync(
                                        player.getUniqueId(), reward.id(), error)
                                .whenComplete((ignoredReview, databaseError) -> runMain(() -> {
                                    player.sendMessage(plugin.getSettings().message(
                                            "recompensa-comando-falhou",
                                            "&cA entrega foi interrompida para evitar duplicacao. Avise a administracao."));
                                    plugin.getLogger().warning("Entrega interrompida para revisao: "
                                            + reward.id() + " / " + player.getName() + " / " + error);
                                    finishRewardClaim(claimKey, completion);
                                }));
                        return;
                    }

                    plugin.getDatabaseManager().completeRewardCommandAsync(
                                    player.getUniqueId(), reward.id(), commandIndex)
                            .thenAccept(progressSaved -> runMain(() -> {
                                // The command has already run, so retrying automatically could
                                // deliver twice; the delivery is flagged for review instead, and
                                // the outcome of that flag write is not awaited.
                                if (!progressSaved) {
                                    plugin.getDatabaseManager().markRewardReviewRequiredAsync(
                                            player.getUniqueId(), reward.id(),
                                            "Comando executado, mas o progresso nao foi confirmado no banco; nao repetir automaticamente");
                                    player.sendMessage(plugin.getSettings().message(
                                            "recompensa-revisao",
                                            "&cEsta recompensa exige revisao administrativa para evitar duplicacao."));
                                    plugin.getLogger().severe("Comando da recompensa " + reward.id()
                                            + " foi executado para " + player.getName()
                                            + ", mas a confirmacao do passo "
                                            + commandIndex + " falhou. Repeticao automatica bloqueada.");
                                    finishRewardClaim(claimKey, completion);
                                    return;
                                }
                                // Only a confirmed step advances the index.
                                continueRewardDelivery(player, data, reward, definitionHash,
                                        commandIndex + 1, claimKey, completion);
                            }));
                }));
    }

    /**
     * The local collected state changes only after the database confirms the delivery, so a failed
     * confirmation leaves the reward claimable locally and the player is asked to try again.
     */
    private void finalizeRewardDelivery(Player player, PlayerData data, Reward reward,
                                        String claimKey, Runnable completion) {
        plugin.getDatabaseManager().markRewardDeliveredAsync(
                        player.getUniqueId(), reward.id(), reward.commands().size())
                .thenAccept(delivered -> runMain(() -> {
                    if (!delivered) {
                        player.sendMessage(plugin.getSettings().message("recompensa-finalizacao-pendente",
                                "&eOs comandos terminaram, mas a confirmacao no banco ficou pendente. Tente novamente."));
                        finishRewardClaim(claimKey, completion);
                        return;
                    }

                    data.collect(reward.id());
                    // Recomputed after collecting, so the flag reflects whether other rewards are
                    // still claimable.
                    data.setNotified(!plugin.getRewardManager()
                            .available(data.getTotalSeconds(), data.getCollectedRewards()).isEmpty());
                    // The player may have quit during the final write; messages are skipped, but
                    // the collected state and ranking refresh still happen.
                    if (player.isOnline()) {
                        player.sendMessage(plugin.getSettings().color(reward.collectMessage()));
                        sendRewardTitle(player, reward);
                        sendRewardActionBar(player, reward);
                    }

                    plugin.getTopCacheManager().refresh();
                    finishRewardClaim(claimKey, completion);
                }));
    }

    /**
     * The lock is released before completion runs, so a completion that starts another claim for
     * the same reward is not rejected.
     */
    private void finishRewardClaim(String claimKey, Runnable completion) {
        rewardClaimsInProgress.remove(claimKey);
        completion.run();
    }

    /**
     * Returns true for blank entries so they do not block delivery. A case-insensitive "[player]"
     * prefix runs the command as the player, while "[console]" or no prefix runs it from the
     * console. A leading slash is stripped. For a player named Bob, "[Player] /spawn {player}"
     * becomes "spawn Bob", run as Bob.
     */
    private boolean executeRewardCommand(Player player, String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank()) {
            return true;
        }

        String command = rawCommand.trim();
        boolean asPlayer = false;
        // 8 and 9 are the lengths of "[player]" and "[console]", so only the full prefix matches.
        if (command.regionMatches(true, 0, "[player]", 0, 8)) {
            asPlayer = true;
            command = command.substring(8).trim();
        } else if (command.regionMatches(true, 0, "[console]", 0, 9)) {
            command = command.substring(9).trim();
        }
        if (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        // An entry that held only a prefix or a slash counts as success.
        if (command.isBlank()) {
            return true;
        }

        command = command
                .replace("{player}", player.getName())
                .replace("{uuid}", player.getUniqueId().toString());

        try {
            // false or an exception stops the delivery for review.
            return asPlayer
                    ? player.isOnline() && Bukkit.dispatchCommand(player, command)
                    : Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Excecao ao executar comando de recompensa: " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Durations convert ticks at 50 ms each, the length of one tick at 20 ticks per second; a stay
     * of 70 ticks lasts 3500 ms.
     */
    private void sendRewardTitle(Player player, Reward reward) {
        Reward.TitleDisplay display = reward.titleDisplay();
        if (!display.enabled()) {
            return;
        }
        player.showTitle(Title.title(
                LEGACY_SERIALIZER.deserialize(plugin.getSettings().color(display.title())),
                LEGACY_SERIALIZER.deserialize(plugin.getSettings().color(display.subtitle())),
                Title.Times.times(
                        Duration.ofMillis(display.fadeInTicks() * 50L),
                        Duration.ofMillis(display.stayTicks() * 50L),
                        Duration.ofMillis(display.fadeOutTicks() * 50L))));
    }

    /**
     * Colours are applied before parsing, so legacy codes in the configured message show up in the
     * bar.
     */
    private void sendRewardActionBar(Player player, Reward reward) {
        Reward.ActionBarDisplay display = reward.actionBarDisplay();
        if (display.enabled()) {
            player.sendActionBar(LEGACY_SERIALIZER.deserialize(
                    plugin.getSettings().color(display.message())));
        }
    }

    /**
     * The filter is always set in memory, but it is written to the database only once the record
     * is loaded, so a loading or failed record is never saved over stored data.
     */
    public void setRewardFilter(Player player, RewardViewFilter filter) {
        PlayerData data = getOrLoad(player);
        data.setRewardFilter(filter);
        if (data.isLoaded()) {
            plugin.getDatabaseManager().savePlayerAsync(data.snapshot(System.currentTimeMillis(), false));
        }
    }

    /**
     * Same rule as the filter: saved only when the record is loaded.
     */
    public void setHideCollectedRewards(Player player, boolean hide) {
        PlayerData data = getOrLoad(player);
        data.setHideCollectedRewards(hide);
        if (data.isLoaded()) {
            plugin.getDatabaseManager().savePlayerAsync(data.snapshot(System.currentTimeMillis(), false));
        }
    }

    /**
     * The database delete runs first, and the cached record is updated only on success. A null id
     * or "all" in any letter case clears every collected reward, while any other id removes just
     * that one.
     */
    public void resetReward(OfflinePlayer target, String rewardId, Consumer<Boolean> callback) {
        plugin.getDatabaseManager().deleteRewardAsync(target.getUniqueId(), rewardId)
                .thenAccept(success -> runMain(() -> {
                    if (success) {
                        PlayerData cached = cache.get(target.getUniqueId());
                        if (cached != null) {
                            if (rewardId == null || rewardId.equalsIgnoreCase("all")) {
                                cached.clearCollectedRewards();
                            } else {
                                cached.uncollect(rewardId);
                            }
                        }
                    }
                    callback.accept(success);
                }));
    }

    /**
     * Forwards whatever the database returns, possibly null, to the callback on the main thread.
     */
    public void getRewardDelivery(OfflinePlayer target, String rewardId,
                                  Consumer<RewardDeliveryRecord> callback) {
        plugin.getDatabaseManager().getRewardDeliveryAsync(target.getUniqueId(), rewardId)
                .thenAccept(record -> runMain(() -> callback.accept(record)));
    }

    // Applies the admin's resolution in the database and updates the local cache.
    public void resolveReward(OfflinePlayer target, String rewardId, String action,
                              Consumer<Boolean> callback) {
        // The definition hash is computed from the current configuration when the reward exists.
        Reward reward = plugin.getRewardManager().get(rewardId);
        String definitionHash = reward == null ? "" : RewardDefinitionHasher.hash(reward);
        plugin.getDatabaseManager().resolveRewardAsync(target.getUniqueId(), rewardId,
                        action, definitionHash)
                .thenAccept(success -> runMain(() -> {
                    if (success) {
                        PlayerData cached = cache.get(target.getUniqueId());
                        if (cached != null) {
                            // "delivered" in any letter case marks the reward collected in the
                            // cache; any other action removes it from the collected set.
                            if (action.equalsIgnoreCase("delivered")) {
                                cached.collect(rewardId);
                            } else {
                                cached.uncollect(rewardId);
                            }
                        }
                    }
                    callback.accept(success);
                }));
    }

    /**
     * Snapshots every loaded cached record with the flag set to true, where the other snapshot
     * calls pass false, and returns the batch save future so the caller can wait on it. Live
     * tracking is not stopped here.
     */
    public CompletableFuture<Boolean> flushAsync() {
        long now = System.currentTimeMillis();
        List<PlayerDataSnapshot> snapshots = new ArrayList<>();
        for (PlayerData data : cache.values()) {
            if (data.isLoaded()) {
                snapshots.add(data.snapshot(now, true));
            }
        }

        return plugin.getDatabaseManager().savePlayersBatchAsync(snapshots);
    }

    /**
     * Cancels the timer, then folds each record's live seconds into its total and stops tracking;
     * this method itself writes nothing to the database.
     */
    public void shutdown() {
        stop();
        long now = System.currentTimeMillis();
        for (PlayerData data : cache.values()) {
            data.syncLiveSeconds(now);
            data.stopLiveTracking();
        }
    }

    /**
     * Returns 0 for a null record; otherwise the total includes live seconds up to now.
     */
    public long getCurrentTotalSeconds(PlayerData data) {
        return data == null ? 0L : data.getCurrentTotalSeconds(System.currentTimeMillis());
    }

    /**
     * Goes through getOrLoad, so calling it for an uncached player creates a record and starts its
     * load.
     */
    public long getCurrentTotalSeconds(Player player) {
        return getCurrentTotalSeconds(getOrLoad(player));
    }

    /**
     * Only loaded records in the cache are included, each with its live-inclusive total at one
     * shared instant.
     */
    public List<TopEntry> getCachedTopEntries() {
        long now = System.currentTimeMillis();
        List<TopEntry> entries = new ArrayList<>();
        for (PlayerData data : cache.values()) {
            if (data.isLoaded()) {
                entries.add(new TopEntry(data.getUuid(), data.getName(),
                        data.getCurrentTotalSeconds(now)));
            }
        }
        return entries;
    }

    /**
     * List.copyOf returns an unmodifiable copy of the values at call time, so callers cannot
     * change the cache through it.
     */
    public Collection<PlayerData> getCachedPlayers() {
        return List.copyOf(cache.values());
    }

    /**
     * Tasks are dropped after disable, since the Bukkit scheduler refuses tasks from a disabled
     * plugin. On the primary thread the task runs inline; otherwise it is scheduled for the next
     * tick.
     */
    private void runMain(Runnable runnable) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * Saturates instead of overflowing: with current at Long.MAX_VALUE minus 5 and amount 10, the
     * result is Long.MAX_VALUE. Math.max keeps a negative current from producing a negative
     * result.
     */
    private static long safeAdd(long current, long amount) {
        if (amount > 0 && current > Long.MAX_VALUE - amount) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, current + amount);
    }
}
