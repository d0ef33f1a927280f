/*
 * Bukkit plugin entry point that builds and wires every component on enable, rebuilds part of them
 * on a staged reload, and saves player data on disable. onEnable loads config files and rewards,
 * connects the database, creates the managers, hooks, menus and API, then registers listeners, the
 * ptempo command and the service before starting tasks. reloadPlugin parses new config off the
 * main thread, flushes current data, then swaps settings, rewards, skins and menus on the main
 * thread and rolls back if that fails. The refresh timers are tied to the current settings, so
 * they are cancelled and restarted around each swap.
 */
package br.com.bravotia.p_tempo;

import br.com.bravotia.p_tempo.api.PTempoAPI;
import br.com.bravotia.p_tempo.api.PTempoService;
import br.com.bravotia.p_tempo.command.TempoCommand;
import br.com.bravotia.p_tempo.config.Settings;
import br.com.bravotia.p_tempo.database.DatabaseManager;
import br.com.bravotia.p_tempo.gui.MenuFactory;
import br.com.bravotia.p_tempo.gui.MenuHolder;
import br.com.bravotia.p_tempo.gui.MenuListener;
import br.com.bravotia.p_tempo.hook.CitizensHook;
import br.com.bravotia.p_tempo.hook.DecentHologramsHook;
import br.com.bravotia.p_tempo.listener.NpcListener;
import br.com.bravotia.p_tempo.listener.PlaySessionListener;
import br.com.bravotia.p_tempo.manager.PlayerTimeManager;
import br.com.bravotia.p_tempo.manager.RewardManager;
import br.com.bravotia.p_tempo.manager.TopCacheManager;
import br.com.bravotia.p_tempo.placeholder.PTempoPlaceholderExpansion;
import br.com.bravotia.p_tempo.skin.SkinService;
import br.com.bravotia.p_tempo.util.PlaceholderFormatter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Fields hold the live component instances; a reload replaces only settings, rewardManager,
 * skinService and menuFactory, while the database, time, cache, hook and API objects persist for
 * the plugin's lifetime.
 */
public final class P_Tempo extends JavaPlugin {
    private Settings settings;
    private DatabaseManager databaseManager;
    private PlayerTimeManager playerTimeManager;
    private RewardManager rewardManager;
    private TopCacheManager topCacheManager;
    private SkinService skinService;
    private DecentHologramsHook decentHologramsHook;
    private CitizensHook citizensHook;
    private MenuFactory menuFactory;
    private PlaceholderFormatter placeholderFormatter;
    private PTempoAPI api;
    private BukkitTask hologramRefreshTask;
    private BukkitTask menuRefreshTask;
    private BukkitTask citizensRefreshTask;
    /**
     * Set by the reload that wins compareAndSet and cleared in that reload's final whenComplete,
     * so at most one reload is in flight.
     */
    private final AtomicBoolean reloading = new AtomicBoolean();
    /**
     * Single daemon thread that parses the reload candidate away from the server thread; being a
     * daemon it cannot keep the JVM alive, and onDisable shuts it down.
     */
    private final ExecutorService lifecycleExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "P_Tempo-Lifecycle");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void onEnable() {
        try {
            // Default resources are copied only when the file is absent, so server owners' edits
            // survive restarts.
            saveDefaultConfig();
            ensureResourceExists("recompensas.yml");
            ensureResourceExists("menus.yml");
            ensureResourceExists("idiomas/pt_br.yml");
            ensureResourceExists("idiomas/en_us.yml");

            // Settings and rewards are loaded and the database connected before the other managers
            // are built; any exception here falls into the catch below and disables the plugin.
            settings = Settings.load(this);
            logWarnings(settings.getWarnings());
            rewardManager = new RewardManager(this);
            rewardManager.load();
            logWarnings(rewardManager.getWarnings());
            databaseManager = new DatabaseManager(this, settings);
            databaseManager.connectAndInitialize();
            skinService = new SkinService(this);
            placeholderFormatter = new PlaceholderFormatter(this);
            playerTimeManager = new PlayerTimeManager(this);
            topCacheManager = new TopCacheManager(this);
            decentHologramsHook = new DecentHologramsHook(this);
            citizensHook = new CitizensHook(this);
            menuFactory = new MenuFactory(this);
            api = new PTempoAPI(this);

            getServer().getPluginManager().registerEvents(new PlaySessionListener(this), this);
            getServer().getPluginManager().registerEvents(new MenuListener(this), this);
            getServer().getPluginManager().registerEvents(new NpcListener(this), this);

            TempoCommand tempoCommand = new TempoCommand(this);
            // getCommand returns null when plugin.yml does not declare the command; throwing sends
            // startup into the catch block instead of failing later on setExecutor.
            if (getCommand("ptempo") == null) {
                throw new IllegalStateException("Comando ptempo ausente do plugin.yml");
            }
            getCommand("ptempo").setExecutor(tempoCommand);
            getCommand("ptempo").setTabCompleter(tempoCommand);
            // Exposes api through Bukkit's ServicesManager under the PTempoService interface;
            // onDisable removes it with unregisterAll.
            getServer().getServicesManager().register(
                    PTempoService.class,
                    api,
                    this,
                    ServicePriority.Normal
            );

            // The placeholder expansion is registered only if PlaceholderAPI is already enabled
            // when this plugin enables.
            if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                new PTempoPlaceholderExpansion(this).register();
            }

            playerTimeManager.start();
            topCacheManager.start();
            // Players already online when the plugin enables produce no join event for it, so
            // their data is loaded here.
            Bukkit.getOnlinePlayers().forEach(playerTimeManager::getOrLoad);
            startRefreshTasks();
            // 20 ticks is one second; the first hologram and NPC refresh runs one tick-second
            // after enable rather than inside onEnable.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                decentHologramsHook.refreshConfiguredHologram();
                citizensHook.refreshConfiguredNpc();
            }, 20L);
            logStartupMessage();
        } catch (Throwable throwable) {
            logMissingRuntimeDependencyHelp(throwable);
            getLogger().severe("P_Tempo nao pode ser iniciado: " + rootMessage(throwable));
            throwable.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Turns a missing class name into a hint; checks run in order and the first match returns,
     * e.g. "com.zaxxer.hikari.HikariConfig" becomes "com/zaxxer/hikari/HikariConfig" and hits the
     * Hikari branch. No match, or no missing class at all, logs nothing extra.
     */
    private void logMissingRuntimeDependencyHelp(Throwable throwable) {
        String missingClass = findMissingClassName(throwable);
        if (missingClass == null) {
            return;
        }

        // Dots become slashes so both the dotted and the slash form of a class name match the
        // "org/sqlite" and "com/mysql/cj" checks.
        String normalized = missingClass.replace('.', '/');
        if (normalized.contains("hikari") || normalized.contains("HikariConfig")
                || normalized.contains("HikariDataSource")) {
            getLogger().severe("HikariCP nao foi carregado pelo Paper a partir das libraries do plugin.yml.");
            getLogger().severe("Confira a conexao do servidor com o Maven Central e reinicie o servidor.");
            return;
        }
        if (normalized.contains("org/sqlite") || normalized.contains("com/mysql/cj")) {
            getLogger().severe("O driver JDBC nao foi carregado pelo Paper a partir das libraries do plugin.yml.");
            getLogger().severe("Confira as libraries do plugin.yml e a conexao do servidor com o Maven Central.");
            return;
        }
        if (normalized.contains("gson")) {
            getLogger().severe("Gson nao foi carregado pelo Paper a partir das libraries do plugin.yml.");
            getLogger().severe("Confira a conexao do servidor com o Maven Central e reinicie o servidor.");
        }
    }

    /**
     * Walks the cause chain from the outermost throwable and returns the first class-loading error
     * with a non-blank message, or null if none exists.
     */
    private String findMissingClassName(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof NoClassDefFoundError || current instanceof ClassNotFoundException) {
                String message = current.getMessage();
                if (message != null && !message.isBlank()) {
                    return message;
                }
            }
        }
        return null;
    }

    @Override
    public void onDisable() {
        // Shutdown order matters: timers and the top cache stop first, the player manager is shut
        // down and flushed with a 10-second wait on this thread, and only then is the database
        // closed, so the flush still has a connection.
        cancelRefreshTasks();
        if (topCacheManager != null) {
            topCacheManager.stop();
        }
        if (playerTimeManager != null) {
            playerTimeManager.shutdown();
            try {
                // Boolean.TRUE.equals treats null or false as not durable; a timeout or failed
                // future throws and lands in the catch branch, which still reports the pending
                // count.
                boolean durable = Boolean.TRUE.equals(playerTimeManager.flushAsync().get(10L, TimeUnit.SECONDS));
                int pending = databaseManager == null ? 0 : databaseManager.getPendingSaveCount();
                if (!durable) {
                    getLogger().severe("O flush nao foi confirmado nem no SQL nem na fila de emergencia.");
                } else if (pending > 0) {
                    getLogger().warning("O SQL estava indisponivel; " + pending
                            + " snapshot(s) ficaram preservados na fila de emergencia para o proximo inicio.");
                }
            } catch (Exception exception) {
                int pending = databaseManager == null ? 0 : databaseManager.getPendingSaveCount();
                getLogger().warning("Nem todos os dados puderam ser confirmados antes do desligamento. Pendentes preservados: "
                        + pending + ". Erro: " + exception.getMessage());
            }
        }
        getServer().getServicesManager().unregisterAll(this);
        if (databaseManager != null) {
            databaseManager.closeGracefully(10L);
        }
        // shutdownNow interrupts a reload candidate still being parsed on the lifecycle thread.
        lifecycleExecutor.shutdownNow();
    }

    /**
     * Three stages: parse on the lifecycle thread, flush current data, then swap on the server
     * thread. exceptionally turns any stage error into a failure result, so the returned future
     * completes normally whatever happens.
     */
    public CompletableFuture<ReloadResult> reloadPlugin() {
        // A second caller while a reload runs gets an immediate failure result without touching
        // the flag.
        if (!reloading.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(ReloadResult.failure("Ja existe um reload em andamento."));
        }

        // Captured before any async work so the database fingerprint and hologram id are compared
        // against the pre-reload values.
        Settings currentSettings = settings;
        String oldHologramId = currentSettings.getConfiguredHologramId();
        // Any change to the database fingerprint aborts the reload, since the existing
        // DatabaseManager is kept. YAML errors are wrapped because the supplier lambda cannot
        // throw checked exceptions.
        CompletableFuture<ReloadCandidate> candidateFuture = CompletableFuture.supplyAsync(() -> {
            try {
                Settings newSettings = Settings.load(this);
                if (!currentSettings.getDatabaseFingerprint().equals(newSettings.getDatabaseFingerprint())) {
                    throw new IllegalStateException(newSettings.message(
                            "comandos.database-reload-bloqueado",
                            "Alteracoes de banco exigem reinicio completo para impedir mistura ou sobrescrita de dados."
                    ));
                }
                RewardManager newRewards = new RewardManager(this);
                newRewards.load();
                return new ReloadCandidate(newSettings, newRewards);
            } catch (IOException | InvalidConfigurationException exception) {
                throw new IllegalStateException("Configuracao YAML invalida: " + exception.getMessage(), exception);
            }
        }, lifecycleExecutor);

        // The reload continues only if the flush reports true and no saves are still queued for
        // SQL; either check failing cancels it before any field changes.
        return candidateFuture.thenCompose(candidate -> playerTimeManager.flushAsync().thenCompose(durable -> {
            if (!Boolean.TRUE.equals(durable)) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "O estado atual nao foi preservado com seguranca. O reload foi cancelado."
                ));
            }
            if (databaseManager.getPendingSaveCount() > 0) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Existem salvamentos aguardando o SQL. O reload foi cancelado ate a recuperacao do banco."
                ));
            }
            return CompletableFuture.completedFuture(candidate);
        })).thenCompose(candidate -> {
            // Stage three runs through runTask on the server thread, so this future is completed
            // from inside that task rather than returned directly.
            CompletableFuture<ReloadResult> result = new CompletableFuture<>();
            Bukkit.getScheduler().runTask(this, () -> {
                // References kept for rollback if any step below throws.
                Settings previousSettings = settings;
                RewardManager previousRewards = rewardManager;
                SkinService previousSkinService = skinService;
                MenuFactory previousMenuFactory = menuFactory;
                try {
                    // Timers and managers stop before the swap and restart after it, so
                    // startRefreshTasks reads its intervals from the new settings.
                    cancelRefreshTasks();
                    playerTimeManager.stop();
                    topCacheManager.stop();

                    settings = candidate.settings();
                    rewardManager = candidate.rewards();
                    // Fresh SkinService and MenuFactory instances are built after the new settings
                    // are in place; existing hooks and managers are reused.
                    skinService = new SkinService(this);
                    menuFactory = new MenuFactory(this);
                    logWarnings(settings.getWarnings());
                    logWarnings(rewardManager.getWarnings());

                    playerTimeManager.restart();
                    topCacheManager.start();
                    startRefreshTasks();
                    // When the configured hologram id changed, the old hologram is removed so it
                    // does not linger beside the newly refreshed one.
                    if (!oldHologramId.equals(settings.getConfiguredHologramId())) {
                        decentHologramsHook.removeHologram(oldHologramId);
                    }
                    decentHologramsHook.refreshConfiguredHologram();
                    citizensHook.refreshConfiguredNpc();

                    result.complete(ReloadResult.success("Configuracoes, recompensas e tarefas recarregadas com seguranca."));
                } catch (Throwable throwable) {
                    settings = previousSettings;
                    rewardManager = previousRewards;
                    skinService = previousSkinService;
                    menuFactory = previousMenuFactory;
                    try {
                        playerTimeManager.restart();
                        topCacheManager.start();
                        startRefreshTasks();
                        decentHologramsHook.refreshConfiguredHologram();
                        citizensHook.refreshConfiguredNpc();
                    } catch (Throwable recoveryError) {
                        getLogger().severe("Falha ao restaurar o estado anterior apos reload: "
                                + rootMessage(recoveryError));
                    }
                    result.complete(ReloadResult.failure("Falha ao aplicar reload; configuracao anterior restaurada: "
                            + rootMessage(throwable)));
                }
            });
            return result;
        }).exceptionally(error -> ReloadResult.failure(rootMessage(error)))
                .whenComplete((reloadResult, error) -> reloading.set(false));
    }

    /**
     * Cancels first so repeated calls never duplicate timers. Seconds become ticks at 20 per
     * second, e.g. 30 gives a period of 600. Hologram and menu timers are skipped when their
     * seconds are zero or less.
     */
    private void startRefreshTasks() {
        cancelRefreshTasks();
        int hologramSeconds = settings.getHologramRefreshSeconds();
        if (hologramSeconds > 0) {
            long period = 20L * hologramSeconds;
            hologramRefreshTask = Bukkit.getScheduler().runTaskTimer(this, decentHologramsHook::refreshConfiguredHologram, period, period);
        }
        int menuSeconds = settings.getMenuRefreshSeconds();
        if (menuSeconds > 0) {
            long period = 20L * menuSeconds;
            // Refreshes only menus whose holder is a MenuHolder viewed by this same player;
            // another player looking at that inventory is skipped.
            menuRefreshTask = Bukkit.getScheduler().runTaskTimer(this, () -> Bukkit.getOnlinePlayers().forEach(player -> {
                Inventory topInventory = player.getOpenInventory().getTopInventory();
                InventoryHolder holder = topInventory.getHolder();
                if (holder instanceof MenuHolder menuHolder) {
                    if (!menuHolder.getViewer().equals(player.getUniqueId())) {
                        return;
                    }
                    menuFactory.refreshOpenMenu(player, topInventory, menuHolder);
                }
            }), period, period);
        }
        if (settings.isCitizensEnabled()) {
            long period = 20L * settings.getCitizensRefreshSeconds();
            citizensRefreshTask = Bukkit.getScheduler().runTaskTimer(this, citizensHook::refreshConfiguredNpc, period, period);
        }
    }

    /**
     * Fields are nulled after cancelling so later calls skip already cancelled handles.
     */
    private void cancelRefreshTasks() {
        if (hologramRefreshTask != null) hologramRefreshTask.cancel();
        if (menuRefreshTask != null) menuRefreshTask.cancel();
        if (citizensRefreshTask != null) citizensRefreshTask.cancel();
        hologramRefreshTask = null;
        menuRefreshTask = null;
        citizensRefreshTask = null;
    }

    /**
     * saveResource is called with replace false, and only after confirming the file is missing
     * from the data folder.
     */
    private void ensureResourceExists(String resourcePath) {
        File file = new File(getDataFolder(), resourcePath);
        if (!file.exists()) {
            saveResource(resourcePath, false);
        }
    }

    private void logWarnings(Iterable<String> warnings) {
        for (String warning : warnings) {
            getLogger().warning(warning);
        }
    }

    private void logStartupMessage() {
        getLogger().info("========================================");
        getLogger().info(" P_Tempo " + getDescription().getVersion() + " iniciado com sucesso.");
        getLogger().info(" Storage: " + settings.getStorageType().toUpperCase());
        getLogger().info(" Idioma: " + settings.getLanguageCode());
        getLogger().info(" Banco assincrono, ranking em cache e entregas idempotentes ativos.");
        getLogger().info("========================================");
    }

    /**
     * Returns the deepest cause's message, or its simple class name when that message is null. A
     * YAML error wrapped as "Configuracao YAML invalida" therefore reports the parser's own
     * message, without that prefix.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Getters return the current field, so a reference obtained before a reload keeps pointing at
     * the replaced instance.
     */
    public Settings getSettings() { return settings; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public PlayerTimeManager getPlayerTimeManager() { return playerTimeManager; }
    public RewardManager getRewardManager() { return rewardManager; }
    public TopCacheManager getTopCacheManager() { return topCacheManager; }
    public SkinService getSkinService() { return skinService; }
    public DecentHologramsHook getDecentHologramsHook() { return decentHologramsHook; }
    public CitizensHook getCitizensHook() { return citizensHook; }
    public MenuFactory getMenuFactory() { return menuFactory; }
    public PlaceholderFormatter getPlaceholderFormatter() { return placeholderFormatter; }
    public PTempoAPI getAPI() { return api; }

    /**
     * Carries the parsed settings and loaded rewards from the background parse to the
     * server-thread swap.
     */
    private record ReloadCandidate(Settings settings, RewardManager rewards) { }
}
