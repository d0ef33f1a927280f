/*
 * Stores player playtime data and reward delivery state in MySQL or SQLite through a HikariCP
 * pool. All database work runs on one single-threaded scheduled executor, and journal writes run
 * on a second single thread. connectAndInitialize must be called first: it may back up the SQLite
 * file, then builds the pool, creates and migrates the tables, checks the connection and replays
 * snapshots left in the pending-save store. Player saves write each snapshot to that store first,
 * then upsert it, and remove it only once the row is stored; a failed save stays journaled for a
 * scheduled recovery task. Reward rows move between PENDING, EXECUTING, DELIVERED and
 * REVIEW_REQUIRED through conditional updates that succeed only from the expected state, and
 * closeGracefully stops new work, drains both executors and closes the pool.
 */
package br.com.bravotia.p_tempo.database;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.config.Settings;
import br.com.bravotia.p_tempo.gui.RewardViewFilter;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.PlayerDataSnapshot;
import br.com.bravotia.p_tempo.model.TopEntry;
import br.com.bravotia.p_tempo.util.BoundedExpiringCache;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class DatabaseManager {

    /**
     * Written as a string under the key schema_version in p_tempo_meta every time initializeSchema
     * finishes its migrations.
     */
    private static final int SCHEMA_VERSION = 4;

    private final P_Tempo plugin;
    private final Settings settings;
    private final boolean mysql;
    /**
     * One core thread, so database tasks run one at a time in submission order. The delayed
     * pending-save recovery task also runs here, and a retry sleep on this thread delays every
     * task queued behind it.
     */
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Journal writes have their own single thread. Each save runs its journal step here first and
     * only then queues its database step on executor.
     */
    private final ExecutorService journalExecutor;
    /**
     * Holds the newest snapshot per player. It is filled by successful loads and, before anything
     * else, by every save call, including calls made while the manager is shutting down.
     */
    private final BoundedExpiringCache<UUID, PlayerDataSnapshot> playerReadCache;
    private final PendingPlayerSaveStore pendingSaveStore;
    /**
     * Keeps at most one recovery task scheduled at a time. The task clears the flag when it
     * starts, so it can schedule its own follow-up.
     */
    private final AtomicBoolean pendingRecoveryScheduled = new AtomicBoolean();
    /**
     * Players whose warm-up load is still running. This stops repeated warmPlayerCache calls from
     * starting duplicate loads.
     */
    private final Set<UUID> playerCacheLoadsInProgress = ConcurrentHashMap.newKeySet();

    /**
     * Stays null until connectAndInitialize builds the pool. getConnection rejects both a null
     * pool and a closed one.
     */
    private volatile HikariDataSource dataSource;
    /**
     * Set to false at the start of closeGracefully. It is checked before new work is submitted and
     * again when the recovery task runs.
     */
    private volatile boolean acceptingTasks = true;

    public DatabaseManager(P_Tempo plugin, Settings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.mysql = settings.getStorageType().equalsIgnoreCase("mysql");
        this.executor = new ScheduledThreadPoolExecutor(
                1,
                new NamedThreadFactory("P_Tempo-Database")
        );
        this.journalExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("P_Tempo-Journal"));
        // After shutdown, delayed tasks that have not started yet, such as a scheduled recovery,
        // are dropped instead of run. Cancelled tasks are removed from the queue.
        this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        this.executor.setRemoveOnCancelPolicy(true);
        this.playerReadCache = new BoundedExpiringCache<>(
                settings.getDatabaseReadCacheMaximumEntries(),
                settings.getDatabaseReadCacheTtlMillis()
        );
        // The journal file lives in the plugin data folder, so snapshots that could not reach the
        // database survive a restart.
        this.pendingSaveStore = new PendingPlayerSaveStore(
                new File(plugin.getDataFolder(), "pending-player-saves.dat").toPath()
        );
    }

    /**
     * The order of steps matters. The backup copies the SQLite file before any migration alters
     * it. The schema must exist before the connection check and before recovery, which writes
     * player rows. A failure in schema, migration or the connection check throws
     * IllegalStateException and aborts startup.
     */
    public void connectAndInitialize() {
        backupSQLiteBeforeMigration();

        HikariConfig config = new HikariConfig();
        // The identity hash makes the pool name differ between manager instances that exist at the
        // same time.
        config.setPoolName("P_Tempo-Pool-" + Integer.toHexString(System.identityHashCode(this)));
        config.setConnectionTimeout(settings.getDatabaseConnectionTimeoutMillis());
        // The validation timeout is capped at 5000 ms. For example, a 30000 ms connection timeout
        // gives 5000, while a 2000 ms timeout stays 2000.
        config.setValidationTimeout(Math.min(5_000L, settings.getDatabaseConnectionTimeoutMillis()));
        // Pool creation gets the same limit as a normal checkout, so an unreachable database fails
        // startup instead of leaving a pool with no connections.
        config.setInitializationFailTimeout(settings.getDatabaseConnectionTimeoutMillis());
        config.setAutoCommit(true);

        if (mysql) {
            config.setMaximumPoolSize(settings.getDatabaseMaximumPoolSize());
            // Keeps at most two idle connections and never more than the pool maximum. For
            // example, a maximum of 1 gives a minimum idle of 1, and a maximum of 10 gives 2.
            config.setMinimumIdle(Math.min(2, settings.getDatabaseMaximumPoolSize()));
            config.setJdbcUrl("jdbc:mysql://%s:%d/%s?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8&serverTimezone=UTC".formatted(
                    settings.getMysqlHost(),
                    settings.getMysqlPort(),
                    settings.getMysqlDatabase()
            ));
            config.setUsername(settings.getMysqlUser());
            config.setPassword(settings.getMysqlPassword());
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        } else {
            File sqliteFile = new File(plugin.getDataFolder(), settings.getSQLiteFile());
            File parent = sqliteFile.getParentFile();

            // getParentFile returns null when the configured file name has no directory part, and
            // then there is nothing to create.
            if (parent != null) {
                parent.mkdirs();
            }

            config.setJdbcUrl("jdbc:sqlite:" + sqliteFile.getAbsolutePath());
            config.setDriverClassName("org.sqlite.JDBC");
            // SQLite gets a single pooled connection that stays open, so every statement goes
            // through that one connection.
            config.setMaximumPoolSize(1);
            config.setMinimumIdle(1);
            config.addDataSourceProperty("busy_timeout", "5000");
        }

        // Constructing the pool tries to connect within the initialization timeout set above and
        // throws if it cannot.
        dataSource = new HikariDataSource(config);
        initializeSchema();
        testConnection();
        recoverPendingSavesAtStartup();
    }

    /**
     * Writes every journaled snapshot in one batch transaction, with retries, before any player is
     * loaded. The entries are removed only after that write succeeds. On failure the snapshots
     * stay in the store, loadPlayerSync reconciles them per player, and a recovery task is
     * scheduled one second later.
     */
    private void recoverPendingSavesAtStartup() {
        List<PlayerDataSnapshot> pending = pendingSaveStore.snapshots();

        if (pending.isEmpty()) {
            return;
        }

        plugin.getLogger().warning("Encontrados " + pending.size()
                + " salvamentos pendentes; tentando recuperacao antes de aceitar jogadores.");

        try {
            executeWithRetry("recuperar fila no startup", () -> {
                savePlayersBatchSync(pending);
                return true;
            });
            // Removes exactly the snapshots that were written. Anything journaled after the
            // snapshots list was read stays in the store.
            pendingSaveStore.removeAll(pending);
            plugin.getLogger().info("Recuperados " + pending.size()
                    + " salvamentos pendentes durante a inicializacao.");
        } catch (Throwable exception) {
            plugin.getLogger().warning("Nao foi possivel concluir a recuperacao no startup; "
                    + "o journal sera reconciliado durante os carregamentos e tentado novamente: "
                    + rootMessage(exception));
            // acceptingTasks is still true during startup, so a recovery task is scheduled as long
            // as the store is not empty.
            schedulePendingRecovery(1L);
        }
    }

    private void testConnection() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(mysql ? "SELECT 1" : "PRAGMA foreign_keys = ON");
        } catch (SQLException exception) {
            throw new IllegalStateException("Nao foi possivel validar a conexao do banco", exception);
        }
    }

    /**
     * Runs only for SQLite with backups enabled, and only when the database file exists and is not
     * empty, so a fresh install makes no copy. A failed copy is logged and startup goes on without
     * a backup.
     */
    private void backupSQLiteBeforeMigration() {
        if (mysql || !settings.isDatabaseBackupEnabled()) {
            return;
        }

        File database = new File(plugin.getDataFolder(), settings.getSQLiteFile());

        if (!database.isFile() || database.length() == 0L) {
            return;
        }

        File directory = new File(plugin.getDataFolder(), "backups");
        directory.mkdirs();

        // The backup name is the database file name, a dot, the local time as yyyyMMdd-HHmmss, and
        // ".bak". Files.copy is called without REPLACE_EXISTING, so a second start within the same
        // second fails the copy, and that failure is logged.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File target = new File(directory, database.getName() + "." + stamp + ".bak");

        try {
            Files.copy(database.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException exception) {
            plugin.getLogger().warning("Nao foi possivel criar backup do SQLite: " + exception.getMessage());
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves existing tables untouched. Tables from older layouts are
     * brought up to date by migrateSchema, and the version is recorded last. Each statement
     * borrows its own connection in autocommit mode.
     */
    private void initializeSchema() {
        executeSchema("""
                CREATE TABLE IF NOT EXISTS p_tempo_players (
                    uuid VARCHAR(36) PRIMARY KEY,
                    name VARCHAR(16) NOT NULL,
                    total_seconds BIGINT NOT NULL DEFAULT 0,
                    reward_filter VARCHAR(32) NOT NULL DEFAULT 'ALL',
                    hide_collected_rewards BOOLEAN NOT NULL DEFAULT FALSE,
                    updated_at BIGINT NOT NULL DEFAULT 0
                )
                """);
        // The primary key (uuid, reward_id) allows one delivery row per player per reward. That
        // uniqueness is what lets claimRewardAsync treat an existing row as an earlier claim.
        executeSchema("""
                CREATE TABLE IF NOT EXISTS p_tempo_rewards (
                    uuid VARCHAR(36) NOT NULL,
                    reward_id VARCHAR(64) NOT NULL,
                    status VARCHAR(24) NOT NULL DEFAULT 'DELIVERED',
                    next_command_index INT NOT NULL DEFAULT 0,
                    definition_hash VARCHAR(64),
                    claimed_at BIGINT NOT NULL DEFAULT 0,
                    delivered_at BIGINT NOT NULL DEFAULT 0,
                    updated_at BIGINT NOT NULL DEFAULT 0,
                    error_message VARCHAR(255),
                    PRIMARY KEY (uuid, reward_id)
                )
                """);
        executeSchema("""
                CREATE TABLE IF NOT EXISTS p_tempo_meta (
                    meta_key VARCHAR(64) PRIMARY KEY,
                    meta_value VARCHAR(255) NOT NULL
                )
                """);

        migrateSchema();
        saveSchemaVersion();
    }

    /**
     * Adds every column that older tables may lack, each with a default that fills the existing
     * rows. Statuses are then normalized so that the reward state machine only sees values it
     * handles.
     */
    private void migrateSchema() {
        addColumnIfMissing("p_tempo_players", "reward_filter", "VARCHAR(32) NOT NULL DEFAULT 'ALL'");
        addColumnIfMissing("p_tempo_players", "hide_collected_rewards", "BOOLEAN NOT NULL DEFAULT FALSE");
        addColumnIfMissing("p_tempo_players", "updated_at", "BIGINT NOT NULL DEFAULT 0");
        addColumnIfMissing("p_tempo_rewards", "status", "VARCHAR(24) NOT NULL DEFAULT 'DELIVERED'");
        addColumnIfMissing("p_tempo_rewards", "next_command_index", "INT NOT NULL DEFAULT 0");
        addColumnIfMissing("p_tempo_rewards", "definition_hash", "VARCHAR(64)");
        addColumnIfMissing("p_tempo_rewards", "claimed_at", "BIGINT NOT NULL DEFAULT 0");
        addColumnIfMissing("p_tempo_rewards", "delivered_at", "BIGINT NOT NULL DEFAULT 0");
        addColumnIfMissing("p_tempo_rewards", "updated_at", "BIGINT NOT NULL DEFAULT 0");
        addColumnIfMissing("p_tempo_rewards", "error_message", "VARCHAR(255)");

        // Rows without a status are treated as rewards already delivered.
        executeSchema("UPDATE p_tempo_rewards SET status = 'DELIVERED' WHERE status IS NULL OR status = ''");

        // Interrupted deliveries have no reliable progress, so they need review instead of
        // running the reward's commands again.
        executeSchema("""
                UPDATE p_tempo_rewards
                SET status = 'REVIEW_REQUIRED',
                    updated_at = CASE WHEN updated_at = 0 THEN claimed_at ELSE updated_at END,
                    error_message = CASE WHEN error_message IS NULL OR error_message = ''
                        THEN 'Entrega antiga/interrompida exige revisao antes de repetir comandos'
                        ELSE error_message END
                WHERE status IN ('CLAIMED', 'EXECUTING', 'FAILED')
                """);
    }

    /**
     * Upserts the version row with each dialect's conflict syntax, so running it on every startup
     * overwrites the value instead of failing on the duplicate key.
     */
    private void saveSchemaVersion() {
        String sql = mysql
                ? "INSERT INTO p_tempo_meta(meta_key, meta_value) VALUES ('schema_version', ?) ON DUPLICATE KEY UPDATE meta_value = VALUES(meta_value)"
                : "INSERT INTO p_tempo_meta(meta_key, meta_value) VALUES ('schema_version', ?) ON CONFLICT(meta_key) DO UPDATE SET meta_value = excluded.meta_value";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // SCHEMA_VERSION is stored as text because meta_value is a VARCHAR.
            statement.setString(1, String.valueOf(SCHEMA_VERSION));
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Falha ao salvar versao do schema", exception);
        }
    }

    /**
     * Does nothing when the column is already present, so it is safe to run on every startup.
     * Table, column and definition come from the fixed strings in migrateSchema. A failure throws
     * IllegalStateException naming table.column, which stops startup.
     */
    private void addColumnIfMissing(String table, String column, String definition) {
        try (Connection connection = getConnection()) {
            if (columnExists(connection, table, column)) {
                return;
            }

            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Falha ao migrar coluna " + table + "." + column, exception);
        }
    }

    private boolean columnExists(Connection connection, String table, String column) throws SQLException {
        if (!mysql) {
            try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(" + table + ")");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    if (column.equalsIgnoreCase(rs.getString("name"))) {
                        return true;
                    }
                }

                return false;
            }
        }

        DatabaseMetaData metadata = connection.getMetaData();

        // Passing the connection's catalog limits the lookup to the configured database, so a
        // table with the same name in another schema does not count.
        try (ResultSet rs = metadata.getColumns(connection.getCatalog(), null, table, column)) {
            return rs.next();
        }
    }

    /**
     * Runs one DDL or DML string on its own connection. Errors become IllegalStateException, so
     * schema problems abort startup instead of being retried.
     */
    private void executeSchema(String sql) {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException exception) {
            throw new IllegalStateException("Erro ao executar schema SQL", exception);
        }
    }

    /**
     * Reads the volatile pool field once, so the null or closed check and the checkout use the
     * same pool even if closeGracefully runs at the same time. Every caller must close the
     * returned connection, which hands it back to the pool.
     */
    private Connection getConnection() throws SQLException {
        HikariDataSource current = dataSource;

        if (current == null || current.isClosed()) {
            throw new SQLException("Pool de conexoes fechado");
        }

        Connection connection = current.getConnection();

        if (!mysql) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA busy_timeout = 5000");
                statement.execute("PRAGMA journal_mode = WAL");
            } catch (SQLException exception) {
                // The caller never gets the connection, so it goes back to the pool here.
                connection.close();
                throw exception;
            }
        }

        return connection;
    }

    /**
     * Runs loadPlayerSync on the database executor with retries. The future fails if the manager
     * is shutting down or if every attempt fails.
     */
    public CompletableFuture<PlayerData> loadPlayerAsync(UUID uuid, String name) {
        return supplyAsync("carregar jogador " + name, () -> loadPlayerSync(uuid, name));
    }

    /**
     * Starts from an empty LOADED record with zero seconds and the given name. If a row exists, it
     * is read instead, and a newer journaled snapshot can replace it. Delivered rewards are then
     * marked collected, a brand-new player is inserted, the result is cached and the journal entry
     * is cleared. Each retry attempt starts over from the top.
     */
    private PlayerData loadPlayerSync(UUID uuid, String name) {
        PlayerData data = new PlayerData(uuid, name, 0L, PlayerData.LoadState.LOADED);
        // The journaled snapshot for this player, or null when none is waiting.
        PlayerDataSnapshot pending = pendingSaveStore.get(uuid);
        // Captured before the comparison, so the journal entry is removed after a successful load
        // whether or not its snapshot was applied.
        boolean repairPendingAfterLoad = pending != null;

        try (Connection connection = getConnection()) {
            boolean existingPlayer = false;
            long databaseUpdatedAt = 0L;

            try (PreparedStatement statement = connection.prepareStatement("""
                    SELECT name, total_seconds, reward_filter, hide_collected_rewards, updated_at
                    FROM p_tempo_players WHERE uuid = ?
                    """)) {
                statement.setString(1, uuid.toString());
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        existingPlayer = true;
                        databaseUpdatedAt = rs.getLong("updated_at");
                        data = new PlayerData(uuid, rs.getString("name"), rs.getLong("total_seconds"), PlayerData.LoadState.LOADED);

                        try {
                            // A null value makes toUpperCase throw a NullPointerException, and an
                            // unknown name makes valueOf throw. Both are caught, and the filter
                            // falls back to ALL. For example, "hidden" becomes "HIDDEN" and is
                            // kept only if RewardViewFilter has that constant.
                            data.setRewardFilter(RewardViewFilter.valueOf(rs.getString("reward_filter").toUpperCase(Locale.ROOT)));
                        } catch (Exception ignored) {
                            data.setRewardFilter(RewardViewFilter.ALL);
                        }

                        data.setHideCollectedRewards(rs.getBoolean("hide_collected_rewards"));
                    }
                }
            }

            // The choice is made by PlayerSnapshotPolicy, from the journaled snapshot, whether a
            // row was found, and the row's updated_at (0 when there is no row).
            boolean pendingIsNewer = PlayerSnapshotPolicy.shouldUsePending(pending, existingPlayer, databaseUpdatedAt);

            if (pendingIsNewer) {
                // The journaled values win. They are written on this same connection before the
                // journal entry is dropped, and existingPlayer is set so no second insert follows.
                data = playerDataFromSnapshot(pending);
                upsertPlayer(connection, pending);
                existingPlayer = true;
            }

            // Only DELIVERED rows count as collected. Rewards that are PENDING, EXECUTING or
            // REVIEW_REQUIRED stay uncollected in memory.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT reward_id FROM p_tempo_rewards WHERE uuid = ? AND status = 'DELIVERED'"
            )) {
                statement.setString(1, uuid.toString());

                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        data.collect(rs.getString("reward_id"));
                    }
                }
            }

            // Taken after the collected rewards were added and stamped with the current time. The
            // same snapshot is used for the insert and for the cache.
            PlayerDataSnapshot loadedSnapshot = data.snapshot(System.currentTimeMillis(), false);

            // A new player gets a row straight away, so a later upsert or reward claim always
            // finds one.
            if (!existingPlayer) {
                upsertPlayer(connection, loadedSnapshot);
            }

            // The cache is only updated after every read and write above has succeeded.
            playerReadCache.put(uuid, loadedSnapshot);

            if (repairPendingAfterLoad) {
                // A failure to remove the entry is only logged. The player data is already stored,
                // and a leftover entry is replayed later through the timestamp-guarded upsert.
                removePendingQuietly(List.of(pending));
            }

            return data;
        } catch (SQLException exception) {
            // The SQLException stays the cause, so executeWithRetry recognizes it and retries the
            // load.
            throw new IllegalStateException("Falha ao carregar jogador " + name, exception);
        }
    }

    /**
     * Copies only name, seconds, filter and hide flag. Collected rewards are added afterwards from
     * the reward table.
     */
    private static PlayerData playerDataFromSnapshot(PlayerDataSnapshot snapshot) {
        PlayerData data = new PlayerData(snapshot.uuid(), snapshot.name(), snapshot.totalSeconds(), PlayerData.LoadState.LOADED);
        data.setRewardFilter(snapshot.rewardFilter());
        data.setHideCollectedRewards(snapshot.hideCollectedRewards());
        return data;
    }

    /**
     * The cache is updated first, so readers see the newest data even if the save fails or the
     * manager is closing. The result is true when the row was stored, or when the snapshot is safe
     * in the journal with a recovery scheduled. It is false when neither holds, during shutdown,
     * or when the async chain itself fails.
     */
    public CompletableFuture<Boolean> savePlayerAsync(PlayerDataSnapshot snapshot) {
        playerReadCache.put(snapshot.uuid(), snapshot);

        if (!acceptingTasks) {
            return CompletableFuture.completedFuture(false);
        }

        List<PlayerDataSnapshot> batch = List.of(snapshot);

        // The snapshot is journaled before any database attempt. If the server stops in between,
        // the journal still holds it for recoverPendingSavesAtStartup.
        return CompletableFuture.supplyAsync(() -> journalPendingQuietly(batch), journalExecutor)
                .thenCompose(journaled -> CompletableFuture.supplyAsync(() -> {
                    try {
                        executeWithRetry("salvar jogador " + snapshot.name(), () -> {
                            savePlayerSync(snapshot);
                            return true;
                        });

                        // The entry is removed only if it was written. When journaling failed
                        // there is nothing to clear.
                        if (journaled) {
                            removePendingQuietly(batch);
                        }

                        return true;
                    } catch (Throwable exception) {
                        if (journaled) {
                            plugin.getLogger().warning("Snapshot de " + snapshot.name()
                                    + " permanece preservado na fila de emergencia.");
                            // The snapshot is not lost, so the caller gets true while recovery
                            // retries after the configured delay.
                            schedulePendingRecovery(settings.getPendingSaveRetrySeconds());
                            return true;
                        }

                        return false;
                    }
                }, executor))
                .exceptionally(throwable -> false);
    }

    /**
     * Same flow and return rules as savePlayerAsync, applied to many snapshots in one transaction.
     * The input is copied once, so later changes to the caller's collection do not matter. An
     * empty input returns true without touching the journal or the database.
     */
    public CompletableFuture<Boolean> savePlayersBatchAsync(Collection<PlayerDataSnapshot> snapshots) {
        List<PlayerDataSnapshot> copy = List.copyOf(snapshots);

        if (copy.isEmpty()) {
            return CompletableFuture.completedFuture(true);
        }

        copy.forEach(snapshot -> playerReadCache.put(snapshot.uuid(), snapshot));

        if (!acceptingTasks) {
            return CompletableFuture.completedFuture(false);
        }

        return CompletableFuture.supplyAsync(() -> journalPendingQuietly(copy), journalExecutor)
                .thenCompose(journaled -> CompletableFuture.supplyAsync(() -> {
                    try {
                        executeWithRetry("salvar lote de jogadores", () -> {
                            savePlayersBatchSync(copy);
                            return true;
                        });

                        if (journaled) {
                            removePendingQuietly(copy);
                        }

                        return true;
                    } catch (Throwable exception) {
                        if (journaled) {
                            plugin.getLogger().warning(copy.size()
                                    + " snapshot(s) permanecem preservados na fila de emergencia.");
                            schedulePendingRecovery(settings.getPendingSaveRetrySeconds());
                            return true;
                        }

                        return false;
                    }
                }, executor))
                .exceptionally(throwable -> false);
    }

    /**
     * Performs a single upsert in autocommit mode. The SQLException is wrapped but kept as the
     * cause, so retries still apply.
     */
    private void savePlayerSync(PlayerDataSnapshot snapshot) {
        try (Connection connection = getConnection()) {
            upsertPlayer(connection, snapshot);
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Writes every snapshot in one transaction: either all rows are upserted or the rollback
     * leaves none. Autocommit is restored in finally because the connection returns to the pool
     * afterwards.
     */
    private void savePlayersBatchSync(Collection<PlayerDataSnapshot> snapshots) {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);

            try (PreparedStatement statement = connection.prepareStatement(upsertPlayerSql())) {
                for (PlayerDataSnapshot snapshot : snapshots) {
                    bindPlayer(statement, snapshot);
                    statement.addBatch();
                }

                statement.executeBatch();
                connection.commit();
            } catch (SQLException exception) {
                // A failed rollback is ignored, so the original batch error is the one rethrown.
                rollbackQuietly(connection);
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Saves the player's snapshot and reserves the reward delivery: creates a PENDING row when
     * none exists yet, or decides how to treat the existing one.
     */
    public CompletableFuture<RewardClaimResult> claimRewardAsync(
            PlayerDataSnapshot snapshot,
            String rewardId,
            String definitionHash
    ) {
        // Reward ids are lowercased here and in every other reward method, so "Daily" and "daily"
        // refer to the same row.
        String normalizedReward = rewardId.toLowerCase(Locale.ROOT);
        // Cut to 64 characters to fit definition_hash. A null hash stays null.
        String safeDefinitionHash = truncate(definitionHash, 64);

        // The player upsert and the reward reservation share one transaction, so either both are
        // stored or neither is. Any failure, after retries or during shutdown, becomes
        // RewardClaimResult.failed carrying the deepest cause's message.
        return supplyAsync("reservar recompensa " + normalizedReward, () -> {
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);

                try {
                    upsertPlayer(connection, snapshot);

                    RewardDeliveryRecord existing = readRewardRecord(
                            connection,
                            snapshot.uuid(),
                            normalizedReward
                    );

                    // One timestamp serves claimed_at, updated_at and any update made below.
                    long now = System.currentTimeMillis();

                    if (existing == null) {
                        try (PreparedStatement statement = connection.prepareStatement("""
                                INSERT INTO p_tempo_rewards(uuid, reward_id, status, next_command_index, definition_hash,
                                    claimed_at, delivered_at, updated_at, error_message)
                                VALUES (?, ?, 'PENDING', 0, ?, ?, 0, ?, NULL)
                                """)) {
                            statement.setString(1, snapshot.uuid().toString());
                            statement.setString(2, normalizedReward);
                            statement.setString(3, safeDefinitionHash);
                            statement.setLong(4, now);
                            statement.setLong(5, now);
                            statement.executeUpdate();
                        }

                        connection.commit();
                        // A new row starts at command index 0 in PENDING, so delivery begins with
                        // the first command.
                        return new RewardClaimResult(RewardClaimResult.Status.NEW_CLAIM, 0, "");
                    }

                    // For an existing row, RewardDeliveryPolicy chooses the outcome from the
                    // stored record and the current hash.
                    RewardClaimResult decision = RewardDeliveryPolicy.decide(existing, safeDefinitionHash);

                    // Older rows can have no hash. beginRewardCommandAsync requires
                    // definition_hash = ?, which never matches NULL, so a resumed claim stamps the
                    // current hash first.
                    if (decision.status() == RewardClaimResult.Status.RESUME_PENDING
                            && (existing.definitionHash() == null || existing.definitionHash().isBlank())) {
                        try (PreparedStatement statement = connection.prepareStatement(
                                "UPDATE p_tempo_rewards SET definition_hash = ?, updated_at = ? WHERE uuid = ? AND reward_id = ?"
                        )) {
                            statement.setString(1, safeDefinitionHash);
                            statement.setLong(2, now);
                            statement.setString(3, snapshot.uuid().toString());
                            statement.setString(4, normalizedReward);
                            statement.executeUpdate();
                        }
                    } else if (decision.status() == RewardClaimResult.Status.REVIEW_REQUIRED
                            && "PENDING".equalsIgnoreCase(existing.status())) {
                        setReviewRequired(
                                connection,
                                snapshot.uuid(),
                                normalizedReward,
                                "A definicao da recompensa mudou durante uma entrega pendente"
                        );
                    }

                    // Committed even when only the player upsert wrote anything.
                    connection.commit();
                    return decision;
                } catch (SQLException exception) {
                    rollbackQuietly(connection);
                    throw exception;
                } finally {
                    // Restored before the connection goes back to the pool, on success and on
                    // failure.
                    connection.setAutoCommit(true);
                }
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }).exceptionally(throwable -> RewardClaimResult.failed(rootMessage(throwable)));
    }

    /**
     * Moves a reward from PENDING to EXECUTING only if the stored index equals commandIndex and
     * the stored hash matches. The result is true when exactly one row changed, so false covers a
     * different status, an index that has moved, a changed hash, or a database error. A negative
     * index is treated as 0.
     */
    public CompletableFuture<Boolean> beginRewardCommandAsync(
            UUID uuid,
            String rewardId,
            int commandIndex,
            String definitionHash
    ) {
        return updateRewardStateAsync(
                "iniciar comando da recompensa",
                """
                UPDATE p_tempo_rewards SET status = 'EXECUTING', updated_at = ?, error_message = NULL
                WHERE uuid = ? AND reward_id = ? AND status = 'PENDING'
                  AND next_command_index = ? AND definition_hash = ?
                """,
                statement -> {
                    statement.setLong(1, System.currentTimeMillis());
                    statement.setString(2, uuid.toString());
                    statement.setString(3, rewardId.toLowerCase(Locale.ROOT));
                    statement.setInt(4, Math.max(0, commandIndex));
                    statement.setString(5, truncate(definitionHash, 64));
                }
        );
    }

    /**
     * Moves an EXECUTING reward back to PENDING and records the reason, cut to 255 characters.
     * next_command_index is left unchanged, so the next begin call targets the same command again.
     */
    public CompletableFuture<Boolean> returnRewardCommandToPendingAsync(
            UUID uuid,
            String rewardId,
            int commandIndex,
            String reason
    ) {
        return updateRewardStateAsync(
                "devolver recompensa para pendente",
                """
                UPDATE p_tempo_rewards SET status = 'PENDING', updated_at = ?, error_message = ?
                WHERE uuid = ? AND reward_id = ? AND status = 'EXECUTING' AND next_command_index = ?
                """,
                statement -> {
                    statement.setLong(1, System.currentTimeMillis());
                    statement.setString(2, truncate(reason, 255));
                    statement.setString(3, uuid.toString());
                    statement.setString(4, rewardId.toLowerCase(Locale.ROOT));
                    statement.setInt(5, Math.max(0, commandIndex));
                }
        );
    }

    /**
     * Moves EXECUTING back to PENDING and advances the index. For example, confirming index 2
     * matches a row at 2 and stores 3. A repeated confirmation no longer matches the old index,
     * changes nothing and returns false.
     */
    public CompletableFuture<Boolean> completeRewardCommandAsync(UUID uuid, String rewardId, int commandIndex) {
        return updateRewardStateAsync(
                "confirmar comando da recompensa",
                """
                UPDATE p_tempo_rewards SET status = 'PENDING', next_command_index = ?, updated_at = ?, error_message = NULL
                WHERE uuid = ? AND reward_id = ? AND status = 'EXECUTING' AND next_command_index = ?
                """,
                statement -> {
                    statement.setInt(1, Math.max(0, commandIndex) + 1);
                    statement.setLong(2, System.currentTimeMillis());
                    statement.setString(3, uuid.toString());
                    statement.setString(4, rewardId.toLowerCase(Locale.ROOT));
                    statement.setInt(5, Math.max(0, commandIndex));
                }
        );
    }

    /**
     * Finishes only from PENDING, once every command was confirmed. For example, with three
     * commands, confirming indices 0, 1 and 2 leaves the index at 3, and 3 >= 3 succeeds; at index
     * 2 the update matches nothing.
     */
    public CompletableFuture<Boolean> markRewardDeliveredAsync(UUID uuid, String rewardId, int commandCount) {
        return updateRewardStateAsync(
                "finalizar recompensa",
                """
                UPDATE p_tempo_rewards SET status = 'DELIVERED', delivered_at = ?, updated_at = ?, error_message = NULL
                WHERE uuid = ? AND reward_id = ? AND status = 'PENDING' AND next_command_index >= ?
                """,
                statement -> {
                    long now = System.currentTimeMillis();
                    statement.setLong(1, now);
                    statement.setLong(2, now);
                    statement.setString(3, uuid.toString());
                    statement.setString(4, rewardId.toLowerCase(Locale.ROOT));
                    statement.setInt(5, Math.max(0, commandCount));
                }
        );
    }

    /**
     * Allowed from any status except DELIVERED, so both a stuck EXECUTING row and a PENDING row
     * can be flagged. The error text is cut to 255 characters.
     */
    public CompletableFuture<Boolean> markRewardReviewRequiredAsync(UUID uuid, String rewardId, String error) {
        return updateRewardStateAsync(
                "marcar recompensa para revisao",
                """
                UPDATE p_tempo_rewards SET status = 'REVIEW_REQUIRED', updated_at = ?, error_message = ?
                WHERE uuid = ? AND reward_id = ? AND status <> 'DELIVERED'
                """,
                statement -> {
                    statement.setLong(1, System.currentTimeMillis());
                    statement.setString(2, truncate(error, 255));
                    statement.setString(3, uuid.toString());
                    statement.setString(4, rewardId.toLowerCase(Locale.ROOT));
                }
        );
    }

    /**
     * Binds parameters with code that may throw SQLException, which a plain Supplier or Consumer
     * lambda cannot declare.
     */
    @FunctionalInterface
    private interface SqlBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }

    /**
     * Returns true only when exactly one row was updated. No matching row, failure after retries
     * and shutdown all give false, so callers cannot tell a state mismatch from a database error.
     */
    private CompletableFuture<Boolean> updateRewardStateAsync(String operationName, String sql, SqlBinder binder) {
        return supplyAsync(operationName, () -> {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                binder.bind(statement);
                return statement.executeUpdate() == 1;
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }).exceptionally(throwable -> false);
    }

    /**
     * Completes with null both when the reward has no row and when the query fails.
     */
    public CompletableFuture<RewardDeliveryRecord> getRewardDeliveryAsync(UUID uuid, String rewardId) {
        return supplyAsync("consultar entrega de recompensa", () -> {
            try (Connection connection = getConnection()) {
                return readRewardRecord(connection, uuid, rewardId.toLowerCase(Locale.ROOT));
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }).exceptionally(throwable -> null);
    }

    /**
     * The limit is clamped to 1..100; for example 0 becomes 1 and 250 becomes 100. EXECUTING rows
     * are listed too, since an interrupted command leaves a row in that state. Oldest updates come
     * first, and a failure yields an empty list.
     */
    public CompletableFuture<List<RewardDeliveryRecord>> getReviewRequiredRewardsAsync(UUID uuid, int limit) {
        int safeLimit = Math.max(1, Math.min(100, limit));

        return supplyAsync("consultar recompensas pendentes", () -> {
            List<RewardDeliveryRecord> records = new ArrayList<>();
            String sql = "SELECT uuid, reward_id, status, next_command_index, definition_hash, claimed_at, updated_at, error_message "
                    + "FROM p_tempo_rewards WHERE uuid = ? AND status IN ('REVIEW_REQUIRED','EXECUTING') "
                    + "ORDER BY updated_at ASC LIMIT ?";

            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, uuid.toString());
                statement.setInt(2, safeLimit);

                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        records.add(mapRewardRecord(rs));
                    }
                }

                return List.copyOf(records);
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }).exceptionally(throwable -> List.of());
    }

    /**
     * The action is matched ignoring case. "reset" deletes the row, or all of the player's rows
     * when rewardId is "all" or null. "delivered" forces DELIVERED from any status. "retry"
     * returns a row that is not yet delivered to PENDING with the new hash. Any other action gives
     * false.
     */
    public CompletableFuture<Boolean> resolveRewardAsync(
            UUID uuid,
            String rewardId,
            String action,
            String definitionHash
    ) {
        String normalized = action == null ? "" : action.toLowerCase(Locale.ROOT);

        if (normalized.equals("reset")) {
            return deleteRewardAsync(uuid, rewardId);
        }

        return supplyAsync("resolver recompensa", () -> {
            String sql;

            if (normalized.equals("delivered")) {
                sql = "UPDATE p_tempo_rewards SET status='DELIVERED', delivered_at=?, updated_at=?, error_message=NULL "
                        + "WHERE uuid=? AND reward_id=?";
            } else if (normalized.equals("retry")) {
                // Retry leaves next_command_index as stored, so delivery resumes after the last
                // confirmed command instead of starting again at 0.
                sql = "UPDATE p_tempo_rewards SET status='PENDING', definition_hash=?, updated_at=?, error_message=NULL "
                        + "WHERE uuid=? AND reward_id=? AND status<>'DELIVERED'";
            } else {
                // An unknown action completes with false without opening a connection.
                return false;
            }

            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                long now = System.currentTimeMillis();

                if (normalized.equals("delivered")) {
                    statement.setLong(1, now);
                    statement.setLong(2, now);
                    statement.setString(3, uuid.toString());
                    statement.setString(4, rewardId.toLowerCase(Locale.ROOT));
                } else {
                    statement.setString(1, truncate(definitionHash, 64));
                    statement.setLong(2, now);
                    statement.setString(3, uuid.toString());
                    statement.setString(4, rewardId.toLowerCase(Locale.ROOT));
                }

                return statement.executeUpdate() == 1;
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }).exceptionally(throwable -> false);
    }

    /**
     * A null rewardId or "all" (ignoring case) deletes every reward row of the player. The result
     * is true even when no row matched, and false only on failure or shutdown.
     */
    public CompletableFuture<Boolean> deleteRewardAsync(UUID uuid, String rewardId) {
        return supplyAsync("resetar recompensa", () -> {
            String sql = rewardId == null || rewardId.equalsIgnoreCase("all")
                    ? "DELETE FROM p_tempo_rewards WHERE uuid = ?"
                    : "DELETE FROM p_tempo_rewards WHERE uuid = ? AND reward_id = ?";

            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, uuid.toString());

                // Whether the second parameter exists follows from which SQL text was chosen
                // above.
                if (sql.contains("reward_id")) {
                    statement.setString(2, rewardId.toLowerCase(Locale.ROOT));
                }

                statement.executeUpdate();
                return true;
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }).exceptionally(throwable -> false);
    }

    /**
     * The limit is clamped to 1..500, and ties in total_seconds are ordered by name. Unlike the
     * other query methods, failures are not mapped to a default value: the future completes
     * exceptionally.
     */
    public CompletableFuture<List<TopEntry>> getTopPlayersAsync(int limit) {
        int safeLimit = Math.max(1, Math.min(500, limit));

        return supplyAsync("carregar ranking", () -> {
            List<TopEntry> entries = new ArrayList<>();

            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("""
                         SELECT uuid, name, total_seconds FROM p_tempo_players
                         ORDER BY total_seconds DESC, name ASC LIMIT ?
                         """)) {
                statement.setInt(1, safeLimit);

                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        try {
                            entries.add(new TopEntry(
                                    UUID.fromString(rs.getString("uuid")),
                                    rs.getString("name"),
                                    rs.getLong("total_seconds")
                            ));
                        } catch (IllegalArgumentException ignored) {
                            // A row with an invalid UUID is skipped so the ranking still loads.
                        }
                    }
                }

                return List.copyOf(entries);
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    /**
     * Runs on the caller's connection, so inside claimRewardAsync it reads within the open
     * transaction. rewardId must already be lowercased. Returns null when no row exists.
     */
    private RewardDeliveryRecord readRewardRecord(Connection connection, UUID uuid, String rewardId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT uuid, reward_id, status, next_command_index, definition_hash, claimed_at, updated_at, error_message
                FROM p_tempo_rewards WHERE uuid = ? AND reward_id = ?
                """)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, rewardId);

            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? mapRewardRecord(rs) : null;
            }
        }
    }

    /**
     * Maps the selected columns into the record's constructor order; delivered_at is not selected.
     * A malformed uuid value makes UUID.fromString throw IllegalArgumentException.
     */
    private RewardDeliveryRecord mapRewardRecord(ResultSet rs) throws SQLException {
        return new RewardDeliveryRecord(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("reward_id"),
                rs.getString("status"),
                rs.getInt("next_command_index"),
                rs.getString("definition_hash"),
                rs.getLong("claimed_at"),
                rs.getLong("updated_at"),
                rs.getString("error_message")
        );
    }

    /**
     * Runs on the caller's connection as part of its transaction, and never touches a DELIVERED
     * row. The error text is cut to 255 characters.
     */
    private void setReviewRequired(Connection connection, UUID uuid, String rewardId, String error) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE p_tempo_rewards SET status='REVIEW_REQUIRED', updated_at=?, error_message=?
                WHERE uuid=? AND reward_id=? AND status<>'DELIVERED'
                """)) {
            statement.setLong(1, System.currentTimeMillis());
            statement.setString(2, truncate(error, 255));
            statement.setString(3, uuid.toString());
            statement.setString(4, rewardId);
            statement.executeUpdate();
        }
    }

    /**
     * Prepares the dialect-specific upsert and runs it once for one snapshot on the given
     * connection.
     */
    private void upsertPlayer(Connection connection, PlayerDataSnapshot snapshot) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertPlayerSql())) {
            bindPlayer(statement, snapshot);
            statement.executeUpdate();
        }
    }

    /**
     * Both dialects keep the newest data by comparing the incoming updated_at with the stored one;
     * ties go to the incoming row. With a stored 1000, an incoming 900 leaves the row unchanged
     * while 1000 overwrites it. In MySQL, updated_at must be assigned last, because MySQL
     * evaluates assignments left to right and each IF must see the old value. SQLite skips the
     * whole update through the WHERE clause.
     */
    private String upsertPlayerSql() {
        return mysql
                ? """
                        INSERT INTO p_tempo_players(uuid, name, total_seconds, reward_filter, hide_collected_rewards, updated_at)
                        VALUES (?, ?, ?, ?, ?, ?)
                        ON DUPLICATE KEY UPDATE
                        name = IF(VALUES(updated_at) >= updated_at, VALUES(name), name),
                        total_seconds = IF(VALUES(updated_at) >= updated_at, VALUES(total_seconds), total_seconds),
                        reward_filter = IF(VALUES(updated_at) >= updated_at, VALUES(reward_filter), reward_filter),
                        hide_collected_rewards = IF(VALUES(updated_at) >= updated_at, VALUES(hide_collected_rewards), hide_collected_rewards),
                        updated_at = GREATEST(updated_at, VALUES(updated_at))
                        """
                : """
                        INSERT INTO p_tempo_players(uuid, name, total_seconds, reward_filter, hide_collected_rewards, updated_at)
                        VALUES (?, ?, ?, ?, ?, ?)
                        ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, total_seconds = excluded.total_seconds,
                        reward_filter = excluded.reward_filter, hide_collected_rewards = excluded.hide_collected_rewards, updated_at = excluded.updated_at
                        WHERE excluded.updated_at >= p_tempo_players.updated_at
                        """;
    }

    /**
     * Parameter positions follow the column list in upsertPlayerSql. The name is cut to 16
     * characters to fit its column, for example a 20-character name keeps its first 16.
     * capturedAtMillis becomes updated_at, which the upsert compares.
     */
    private void bindPlayer(PreparedStatement statement, PlayerDataSnapshot snapshot) throws SQLException {
        statement.setString(1, snapshot.uuid().toString());
        statement.setString(2, truncate(snapshot.name(), 16));
        statement.setLong(3, snapshot.totalSeconds());
        statement.setString(4, snapshot.rewardFilter().name());
        statement.setBoolean(5, snapshot.hideCollectedRewards());
        statement.setLong(6, snapshot.capturedAtMillis());
    }

    /**
     * During shutdown this returns an already-failed future without queuing anything. Otherwise
     * the supplier runs with retries on the database executor.
     */
    private <T> CompletableFuture<T> supplyAsync(String operation, Supplier<T> supplier) {
        if (!acceptingTasks) {
            return CompletableFuture.failedFuture(new IllegalStateException("Banco em desligamento"));
        }

        return CompletableFuture.supplyAsync(() -> executeWithRetry(operation, supplier), executor);
    }

    /**
     * Retries only failures whose cause chain contains an SQLException; any other failure ends the
     * loop at once. The delay doubles up to the configured maximum, and the max with delay + 1
     * ensures it grows even from 0. For example, an initial 200 with a maximum of 1000 gives 200,
     * 400, 800, 1000. With zero or fewer attempts the supplier never runs and an
     * IllegalStateException with no cause is thrown.
     */
    private <T> T executeWithRetry(String operation, Supplier<T> supplier) {
        int attempts = settings.getDatabaseRetryAttempts();
        long delay = settings.getDatabaseRetryInitialDelayMillis();
        Throwable last = null;

        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                return supplier.get();
            } catch (Throwable throwable) {
                last = throwable;

                if (attempt < attempts && containsSQLException(throwable)) {
                    plugin.getLogger().warning("Falha temporaria ao " + operation
                            + " (tentativa " + attempt + "/" + attempts + "): " + rootMessage(throwable));
                    // Sleeps on the calling thread. When that is the database executor, every
                    // queued task waits too.
                    sleep(delay);
                    delay = Math.min(settings.getDatabaseRetryMaximumDelayMillis(), Math.max(delay + 1L, delay * 2L));
                    continue;
                }

                break;
            }
        }

        plugin.getLogger().warning("Falha ao " + operation + " apos " + attempts
                + " tentativa(s): " + rootMessage(last));

        // A RuntimeException is rethrown unchanged, so the IllegalStateException from the supplier
        // keeps its type. Errors and checked throwables are wrapped.
        if (last instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }

        throw new IllegalStateException(last);
    }

    /**
     * Does nothing while closing, when nothing is journaled, or when a recovery is already
     * scheduled. The task retries all journaled snapshots in one batch and schedules itself again
     * while the store is not empty. Snapshots journaled in the meantime are included in the next
     * run.
     */
    private void schedulePendingRecovery(long delaySeconds) {
        if (!acceptingTasks || pendingSaveStore.isEmpty() || !pendingRecoveryScheduled.compareAndSet(false, true)) {
            return;
        }

        executor.schedule(() -> {
            // Cleared before the work so that the follow-up scheduling at the end can pass
            // compareAndSet.
            pendingRecoveryScheduled.set(false);

            if (!acceptingTasks) {
                return;
            }

            List<PlayerDataSnapshot> pending = pendingSaveStore.snapshots();
            if (pending.isEmpty()) {
                return;
            }

            try {
                executeWithRetry("recuperar fila de salvamentos", () -> {
                    savePlayersBatchSync(pending);
                    return true;
                });
                pendingSaveStore.removeAll(pending);
                plugin.getLogger().info("Recuperados " + pending.size()
                        + " salvamentos pendentes do banco.");
            } catch (Throwable exception) {
                plugin.getLogger().warning("A fila de salvamentos continua pendente: " + rootMessage(exception));
            }

            if (!pendingSaveStore.isEmpty()) {
                schedulePendingRecovery(settings.getPendingSaveRetrySeconds());
            }
        }, Math.max(1L, delaySeconds), TimeUnit.SECONDS);
    }

    /**
     * Returns whether the snapshots reached the store. A failure is logged as severe and the save
     * goes on without journal protection, which makes a failed database write report false.
     */
    private boolean journalPendingQuietly(Collection<PlayerDataSnapshot> snapshots) {
        try {
            pendingSaveStore.putAll(snapshots);
            return true;
        } catch (Throwable exception) {
            plugin.getLogger().severe("FALHA CRITICA: nao foi possivel persistir a fila de emergencia: "
                    + rootMessage(exception));
            return false;
        }
    }

    /**
     * Runs after the data is already in the database, so a failure here is only logged. The entry
     * will be replayed later, and the timestamp-guarded upsert keeps that replay from overwriting
     * newer rows.
     */
    private void removePendingQuietly(Collection<PlayerDataSnapshot> snapshots) {
        try {
            pendingSaveStore.removeAll(snapshots);
        } catch (Throwable exception) {
            plugin.getLogger().warning("Dados foram salvos no SQL, mas a fila local nao foi limpa: "
                    + rootMessage(exception));
        }
    }

    /**
     * Returns null when the cache has no entry for this player. It never queries the database.
     */
    public PlayerDataSnapshot getCachedPlayerSnapshot(UUID uuid) {
        return playerReadCache.get(uuid);
    }

    /**
     * Starts a background load only when the player is neither cached nor already loading, since
     * add returns false for a load in progress. The marker is removed on every completion,
     * including failure or shutdown. A null name becomes "Desconhecido", which is also stored as
     * the name of a new player.
     */
    public void warmPlayerCache(UUID uuid, String name) {
        if (uuid == null || playerReadCache.containsKey(uuid) || !playerCacheLoadsInProgress.add(uuid)) {
            return;
        }

        loadPlayerAsync(uuid, name == null ? "Desconhecido" : name)
                .whenComplete((ignored, throwable) -> playerCacheLoadsInProgress.remove(uuid));
    }

    public int getPlayerReadCacheSize() {
        return playerReadCache.size();
    }

    public int getPendingSaveCount() {
        return pendingSaveStore.size();
    }

    public boolean isMysql() {
        return mysql;
    }

    /**
     * The journal thread is drained first, so finished journal steps can still queue their
     * database steps before the executor shuts down. shutdown lets queued tasks finish, but
     * delayed tasks are dropped by the policy set in the constructor. Each executor waits at least
     * one second, then gets shutdownNow and two more seconds. The pool is closed only after that,
     * because running tasks still need connections.
     */
    public void closeGracefully(long timeoutSeconds) {
        acceptingTasks = false;

        journalExecutor.shutdown();

        try {
            if (!journalExecutor.awaitTermination(Math.max(1L, timeoutSeconds), TimeUnit.SECONDS)) {
                journalExecutor.shutdownNow();
                journalExecutor.awaitTermination(2L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and forces the journal executor to stop, then the rest
            // of the shutdown continues.
            Thread.currentThread().interrupt();
            journalExecutor.shutdownNow();
        }

        executor.shutdown();

        try {
            if (!executor.awaitTermination(Math.max(1L, timeoutSeconds), TimeUnit.SECONDS)) {
                executor.shutdownNow();
                executor.awaitTermination(2L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }

        HikariDataSource current = dataSource;

        if (current != null && !current.isClosed()) {
            // Closing the pool makes any later getConnection call fail with SQLException.
            current.close();
        }

        // Cleared last, after every task that could write to the cache has stopped or been cut
        // off.
        playerReadCache.clear();
    }

    /**
     * Walks the cause chain, so an IllegalStateException wrapping an SQLException still counts as
     * retryable.
     */
    private static boolean containsSQLException(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always sleeps at least 1 ms. An interrupt restores the flag and throws from inside
     * executeWithRetry's catch block, which ends the remaining retries.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(1L, millis));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Tentativa de banco interrompida", exception);
        }
    }

    /**
     * Errors from the rollback are swallowed, so the caller rethrows the original failure.
     */
    private static void rollbackQuietly(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Null passes through unchanged, and strings within the limit are returned as they are.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return null;
        }

        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Returns the message of the deepest cause, or that cause's simple class name when it has no
     * message. For example, an IllegalStateException wrapping an SQLException reports the
     * SQLException's message.
     */
    private static String rootMessage(Throwable throwable) {
        if (throwable == null) {
            return "erro desconhecido";
        }

        Throwable current = throwable;

        while (current.getCause() != null) {
            current = current.getCause();
        }

        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Names threads as the prefix, a hyphen and a per-factory counter starting at 1, for example
     * P_Tempo-Database-1. Threads are daemons, so they never keep the JVM alive. Uncaught
     * exceptions print their stack trace.
     */
    private static final class NamedThreadFactory implements ThreadFactory {

        private final String prefix;
        private final AtomicInteger counter = new AtomicInteger();

        private NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((worker, throwable) -> throwable.printStackTrace());
            return thread;
        }
    }
}
