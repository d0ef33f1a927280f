/*
 * Resolves PlaceholderAPI placeholders under the "ptempo" identifier along two paths. Keys
 * starting with "top" go through a regex and the leaderboard lookup in the plugin's placeholder
 * formatter. Every other key needs a player and is answered from that player's total seconds and
 * collected rewards. Player data is looked up in this order: the time manager for online players,
 * the time manager's cache, a database snapshot, and finally a zero-second loading record that
 * also asks the database manager to warm its cache. Unknown keys resolve to an empty string rather
 * than null.
 */
package br.com.bravotia.p_tempo.placeholder;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.PlayerDataSnapshot;
import br.com.bravotia.p_tempo.model.TopEntry;
import br.com.bravotia.p_tempo.util.TimeFormatter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PTempoPlaceholderExpansion extends PlaceholderExpansion {

    /**
     * Allows an optional underscore before the rank, so "top3_name" and "top_3_name" both match.
     * The whole key must match, so any trailing text is rejected.
     */
    private static final Pattern TOP_PLACEHOLDER_PATTERN =
            Pattern.compile("^top_?(\\d+)_(name|nick|seconds|time|time_short|time_full)$");

    private final P_Tempo plugin;

    public PTempoPlaceholderExpansion(P_Tempo plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "ptempo";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Marcos";
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // Lowercased once, so the switch and the top pattern both match case-insensitively; for
        // example "TIME_SHORT" is handled like "time_short".
        String normalized = params.toLowerCase(Locale.ROOT);

        // Checked before the null-player test, so leaderboard keys resolve even when there is no
        // player context.
        if (normalized.startsWith("top")) {
            return resolveTopPlaceholder(normalized);
        }

        if (offlinePlayer == null) {
            return "";
        }

        PlayerData data = resolvePlayerData(offlinePlayer);
        // Online players take the total from the time manager's getCurrentTotalSeconds. Offline
        // players use the total stored on the resolved data, which is 0 for the loading record.
        long totalSeconds = offlinePlayer.isOnline()
                ? this.plugin.getPlayerTimeManager().getCurrentTotalSeconds(offlinePlayer.getPlayer())
                : data.getTotalSeconds();

        return switch (normalized) {
            case "time", "time_full" -> TimeFormatter.full(totalSeconds);
            case "time_formatted" -> TimeFormatter.formatted(totalSeconds);
            case "time_short" -> TimeFormatter.format(totalSeconds);
            case "time_seconds" -> String.valueOf(totalSeconds);
            case "seconds" -> String.valueOf(totalSeconds);
            case "ready_rewards" -> String.valueOf(this.plugin.getRewardManager().available(totalSeconds, data.getCollectedRewards()).size());
            // Remaining time to the next reward, clamped at zero: 3600 required with 3000 played
            // gives 600, formatted as "10m 0s". The fixed all-collected text is shown when
            // nextReward is empty.
            case "next_reward" -> this.plugin.getRewardManager().nextReward(totalSeconds, data.getCollectedRewards())
                    .map(reward -> TimeFormatter.format(Math.max(0L, reward.requiredSeconds() - totalSeconds)))
                    .orElse("Todas coletadas");
            default -> "";
        };
    }

    /**
     * The snapshot branch copies uuid, name, total, filter, the hide flag and every collected
     * reward into a new PlayerData marked LOADED. When nothing is found, the warm-up request is
     * only started. This call still answers with zero seconds and no collected rewards.
     */
    private PlayerData resolvePlayerData(OfflinePlayer offlinePlayer) {
        Player online = offlinePlayer.getPlayer();
        if (online != null) {
            return this.plugin.getPlayerTimeManager().getOrLoad(online);
        }

        PlayerData cached = this.plugin.getPlayerTimeManager().getCached(offlinePlayer.getUniqueId());
        if (cached != null) {
            return cached;
        }

        PlayerDataSnapshot snapshot = this.plugin.getDatabaseManager().getCachedPlayerSnapshot(offlinePlayer.getUniqueId());
        if (snapshot != null) {
            PlayerData data = new PlayerData(snapshot.uuid(), snapshot.name(), snapshot.totalSeconds(), PlayerData.LoadState.LOADED);
            data.setRewardFilter(snapshot.rewardFilter());
            data.setHideCollectedRewards(snapshot.hideCollectedRewards());
            snapshot.collectedRewards().forEach(data::collect);
            return data;
        }

        this.plugin.getDatabaseManager().warmPlayerCache(offlinePlayer.getUniqueId(), offlinePlayer.getName());
        return new PlayerData(offlinePlayer.getUniqueId(), offlinePlayer.getName(), 0L, PlayerData.LoadState.LOADING);
    }

    /**
     * Any key that fails the full pattern, such as "topx_name", gives an empty string.
     */
    private String resolveTopPlaceholder(String params) {
        Matcher matcher = TOP_PLACEHOLDER_PATTERN.matcher(params);
        if (!matcher.matches()) {
            return "";
        }

        final int rank;
        // The group holds digits only, but a rank beyond int range still throws here and yields an
        // empty string instead of an error.
        try {
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return "";
        }

        // When getTopEntry returns null (for example for rank 0), name fields show the fixed
        // no-player text and numeric fields use 0.
        TopEntry entry = this.plugin.getPlaceholderFormatter().getTopEntry(rank);
        return switch (matcher.group(2)) {
            case "name", "nick" -> entry == null ? "Nenhum jogador" : entry.name();
            case "seconds" -> String.valueOf(entry == null ? 0L : entry.totalSeconds());
            case "time", "time_short" -> TimeFormatter.format(entry == null ? 0L : entry.totalSeconds());
            case "time_full" -> TimeFormatter.full(entry == null ? 0L : entry.totalSeconds());
            default -> "";
        };
    }
}
