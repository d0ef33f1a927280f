/*
 * Loads reward definitions from recompensas.yml into an insertion-ordered map keyed by lower-cased
 * id, and answers queries over them sorted by required seconds. load() must run before the query
 * methods return anything. It clears both the map and the warning list first, so a reload replaces
 * everything. Problems in single entries are collected as warnings instead of thrown; only an
 * unreadable file or a missing top-level section stops the load. nextReward and available split
 * the uncollected rewards by whether the given total reaches each requirement.
 */
package br.com.bravotia.p_tempo.manager;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.model.Reward;
import br.com.bravotia.p_tempo.util.TimeParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class RewardManager {

    private final P_Tempo plugin;
    /**
     * Keys are already lower-cased, so get() lowercases its argument to match.
     */
    private final Map<String, Reward> rewards = new LinkedHashMap<>();
    /**
     * Messages built during the last load(), exposed through getWarnings.
     */
    private final List<String> warnings = new ArrayList<>();

    public RewardManager(P_Tempo plugin) {
        this.plugin = plugin;
    }

    public void load() throws IOException, InvalidConfigurationException {
        rewards.clear();
        warnings.clear();

        File file = new File(plugin.getDataFolder(), "recompensas.yml");
        YamlConfiguration yaml = new YamlConfiguration();
        // A missing or malformed file makes yaml.load throw IOException or
        // InvalidConfigurationException, which propagate; the map stays empty because it was
        // cleared above.
        yaml.load(file);

        ConfigurationSection root = yaml.getConfigurationSection("recompensas");
        if (root == null) {
            throw new InvalidConfigurationException("Nenhuma secao 'recompensas' encontrada em recompensas.yml");
        }

        for (String rawId : root.getKeys(false)) {
            // Locale.ROOT keeps case folding the same under any server locale. Keys that differ
            // only in case collide here, and the later one wins (see the put below).
            String id = rawId.toLowerCase(Locale.ROOT);
            ConfigurationSection section = root.getConfigurationSection(rawId);
            // Entries that are plain values rather than sections are skipped without a warning.
            if (section == null || id.isBlank()) {
                continue;
            }

            // A missing "tempo" falls back to "30m"; a negative parse result marks the text as
            // invalid and drops the reward.
            long required = TimeParser.parseToSeconds(section.getString("tempo", "30m"));
            if (required < 0L) {
                warnings.add("Recompensa '" + rawId + "' ignorada: tempo invalido.");
                continue;
            }

            String materialValue = section.getString("item", "CHEST");
            // matchMaterial is never given null here; an unknown name is replaced by CHEST instead
            // of dropping the reward.
            if (Material.matchMaterial(materialValue == null ? "" : materialValue) == null) {
                warnings.add("Material invalido em '" + rawId + "'; sera utilizado CHEST.");
                materialValue = "CHEST";
            }

            ConfigurationSection titleSection = section.getConfigurationSection("title");
            ConfigurationSection actionSection = section.getConfigurationSection("actionbar");
            // A missing title or actionbar section yields a disabled display with empty texts and
            // 10/40/10 ticks.
            Reward reward = new Reward(id,
                    required,
                    section.getString("nome", "&aRecompensa"),
                    materialValue,
                    section.getInt("custom-model-data", 0),
                    section.getString("head-url", ""),
                    section.getStringList("lore"),
                    sanitizeCommands(rawId, section.getStringList("comandos")),
                    section.getString("mensagem-coleta", "&aRecompensa coletada!"),
                    new Reward.TitleDisplay(titleSection != null && titleSection.getBoolean("ativo", false),
                            titleSection == null ? "" : titleSection.getString("titulo", ""),
                            titleSection == null ? "" : titleSection.getString("subtitulo", ""),
                            titleSection == null ? 10 : titleSection.getInt("fade-in", 10),
                            titleSection == null ? 40 : titleSection.getInt("stay", 40),
                            titleSection == null ? 10 : titleSection.getInt("fade-out", 10)),
                    new Reward.ActionBarDisplay(actionSection != null && actionSection.getBoolean("ativo", false),
                            actionSection == null ? "" : actionSection.getString("mensagem", "")));

            // put returns the replaced reward, so a non-null result means two keys folded to the
            // same id.
            if (rewards.put(id, reward) != null) {
                warnings.add("ID de recompensa duplicado: " + id + ".");
            }
        }

        // Reported only as a warning; load still returns normally.
        if (rewards.isEmpty()) {
            warnings.add("Nenhuma recompensa valida foi carregada.");
        }
    }

    /**
     * Drops null or blank entries and trims the rest. The executor prefix is matched
     * case-insensitively, so "[Console] say hi" counts as having one. Commands without a prefix
     * still go into the list as trimmed, after a warning is added.
     */
    private List<String> sanitizeCommands(String rewardId, List<String> raw) {
        List<String> commands = new ArrayList<>();
        for (String command : raw) {
            if (command == null || command.isBlank()) {
                continue;
            }
            String trimmed = command.trim();
            boolean hasExecutor = trimmed.regionMatches(true, 0, "[console]", 0, 9)
                    || trimmed.regionMatches(true, 0, "[player]", 0, 8);
            if (!hasExecutor) {
                warnings.add("Comando da recompensa '" + rewardId + "' sem executor; [console] sera usado.");
            }
            commands.add(trimmed);
        }
        return commands;
    }

    public List<String> getWarnings() {
        // Immutable copy, so callers can't alter the list that the next load clears.
        return List.copyOf(warnings);
    }

    /**
     * Sorts on every call; the stream over the ordered map is sorted stably, so equal requirements
     * keep their file order.
     */
    public Collection<Reward> all() {
        return rewards.values().stream()
                .sorted(Comparator.comparingLong(Reward::requiredSeconds))
                .toList();
    }

    public Reward get(String id) {
        // Null yields null instead of a lookup.
        return id == null ? null : rewards.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean contains(String id) {
        return get(id) != null;
    }

    /**
     * Picks the cheapest uncollected reward still out of reach. Example: requirements 600, 1800
     * and 3600, total 1000, nothing collected → the 1800 reward. A requirement equal to the total
     * is not "next"; it counts as available. collected must hold lower-cased ids to match reward
     * ids.
     */
    public Optional<Reward> nextReward(long totalSeconds, Set<String> collected) {
        return all().stream()
                .filter(reward -> !collected.contains(reward.id()))
                .filter(reward -> reward.requiredSeconds() > totalSeconds)
                .findFirst();
    }

    /**
     * Uses the opposite time test to nextReward (total >= requirement), and the result keeps
     * ascending requirement order.
     */
    public List<Reward> available(long totalSeconds, Set<String> collected) {
        List<Reward> result = new ArrayList<>();
        for (Reward reward : all()) {
            if (!collected.contains(reward.id()) && totalSeconds >= reward.requiredSeconds()) {
                result.add(reward);
            }
        }
        return result;
    }
}
