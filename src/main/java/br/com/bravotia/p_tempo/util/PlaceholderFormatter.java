/*
 * Fills text templates for the profile menu and leaderboard by plain replacement of brace-wrapped
 * tokens, then applies the settings' color codes. Profile text takes the player's current total
 * from the time manager and reward counts from the reward manager. It then runs a regex pass over
 * embedded top-rank tokens. Rank lookups go through getTopEntry, which the PlaceholderAPI
 * expansion also calls and which delegates to the top cache manager.
 */
package br.com.bravotia.p_tempo.util;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.gui.RewardViewFilter;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.Reward;
import br.com.bravotia.p_tempo.model.TopEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class PlaceholderFormatter {

    /**
     * Same fields as the expansion's pattern, but wrapped in braces and found anywhere in the
     * text, such as "{top_2_time}" or "{top2_time}".
     */
    private static final Pattern TOP_TEXT_PLACEHOLDER_PATTERN =
            Pattern.compile("\\{top_?(\\d+)_(name|nick|seconds|time|time_short|time_full)\\}");

    private final P_Tempo plugin;

    public PlaceholderFormatter(P_Tempo plugin) {
        this.plugin = plugin;
    }

    public String applyProfilePlaceholders(String text, Player player, PlayerData data, RewardViewFilter filter, boolean hideCollected) {
        // Computed once, so every token in this text reflects the same total.
        long currentSeconds = this.plugin.getPlayerTimeManager().getCurrentTotalSeconds(player);
        Optional<Reward> next = this.plugin.getRewardManager().nextReward(currentSeconds, data.getCollectedRewards());
        int ready = this.plugin.getRewardManager().available(currentSeconds, data.getCollectedRewards()).size();
        // In this method "{time}" gives the long form, while in applyTopPlaceholders it gives the
        // short form.
        String formatted = text
                .replace("{player}", player.getName())
                .replace("{time}", TimeFormatter.full(currentSeconds))
                .replace("{time_short}", TimeFormatter.format(currentSeconds))
                .replace("{seconds}", String.valueOf(currentSeconds))
                .replace("{ready_rewards}", String.valueOf(ready))
                .replace("{next_reward_time}", next
                        .map(reward -> TimeFormatter.format(Math.max(0L, reward.requiredSeconds() - currentSeconds)))
                        .orElse("Todas coletadas"))
                .replace("{filter}", filter.displayName())
                .replace("{hide_collected}", hideCollected ? "sim" : "nao")
                .replace("{data_status}", switch (data.getLoadState()) {
                    case LOADED -> "carregado";
                    case LOADING -> "carregando";
                    case FAILED -> "falha ao carregar";
                });
        // Top-rank tokens are resolved last, and coloring happens inside that call.
        return replaceTopRankPlaceholders(formatted);
    }

    private String replaceTopRankPlaceholders(String text) {
        Matcher matcher = TOP_TEXT_PLACEHOLDER_PATTERN.matcher(text);
        StringBuffer buffer = new StringBuffer();
        // Each match is replaced in place, and unmatched text is copied through by
        // appendReplacement and appendTail.
        while (matcher.find()) {
            int rank = Integer.parseInt(matcher.group(1));
            TopEntry entry = getTopEntry(rank);
            String replacement = switch (matcher.group(2)) {
                case "name", "nick" -> entry == null ? "Nenhum jogador" : entry.name();
                case "seconds" -> String.valueOf(entry == null ? 0L : entry.totalSeconds());
                case "time", "time_short" -> TimeFormatter.format(entry == null ? 0L : entry.totalSeconds());
                case "time_full" -> TimeFormatter.full(entry == null ? 0L : entry.totalSeconds());
                default -> "";
            };
            // quoteReplacement stops a "$" or "\" in a player name from being read as a group
            // reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return colorize(buffer.toString());
    }

    /**
     * Here "{player}" and "{nick}" both give the name, "{time}" is the short form, and
     * "{time_full}" the long form. A null entry gives the no-player text and 0 seconds.
     */
    public String applyTopPlaceholders(String text, int rank, TopEntry entry) {
        String name = entry == null ? "Nenhum jogador" : entry.name();
        long seconds = entry == null ? 0L : entry.totalSeconds();
        String formatted = text
                .replace("{rank}", String.valueOf(rank))
                .replace("{player}", name)
                .replace("{nick}", name)
                .replace("{time}", TimeFormatter.format(seconds))
                .replace("{time_full}", TimeFormatter.full(seconds))
                .replace("{seconds}", String.valueOf(seconds));
        return colorize(formatted);
    }

    /**
     * Returns a new list with each line formatted in the same order.
     */
    public List<String> applyTopPlaceholders(List<String> lines, int rank, TopEntry entry) {
        List<String> formatted = new ArrayList<>();
        for (String line : lines) {
            formatted.add(applyTopPlaceholders(line, rank, entry));
        }
        return formatted;
    }

    /**
     * Ranks 0 and below return null without consulting the top cache, so rank numbering starts at
     * 1.
     */
    public TopEntry getTopEntry(int rank) {
        if (rank <= 0) {
            return null;
        }
        return this.plugin.getTopCacheManager().getEntry(rank);
    }

    private String colorize(String text) {
        return this.plugin.getSettings().color(text);
    }
}
