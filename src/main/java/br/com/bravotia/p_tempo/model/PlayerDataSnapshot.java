/*
 * Immutable point-in-time copy of a player's data, normalizing a blank name, a negative total and
 * a null filter the same way PlayerData does.
 */
package br.com.bravotia.p_tempo.model;

import br.com.bravotia.p_tempo.gui.RewardViewFilter;

import java.util.Set;
import java.util.UUID;

public record PlayerDataSnapshot(UUID uuid, String name, long totalSeconds, RewardViewFilter rewardFilter,
        boolean hideCollectedRewards, Set<String> collectedRewards, long capturedAtMillis) {

    public PlayerDataSnapshot {
        name = name == null || name.isBlank() ? "Desconhecido" : name;
        totalSeconds = Math.max(0L, totalSeconds);
        rewardFilter = rewardFilter == null ? RewardViewFilter.ALL : rewardFilter;
        // Set.copyOf detaches the set from the caller's, and null becomes empty.
        collectedRewards = collectedRewards == null ? Set.of() : Set.copyOf(collectedRewards);
        // Kept at least 1, so a capture time is always positive.
        capturedAtMillis = Math.max(1L, capturedAtMillis);
    }

    /**
     * Stamps the current wall-clock time as the capture time.
     */
    public PlayerDataSnapshot(UUID uuid, String name, long totalSeconds, RewardViewFilter rewardFilter,
            boolean hideCollectedRewards, Set<String> collectedRewards) {
        this(uuid, name, totalSeconds, rewardFilter, hideCollectedRewards, collectedRewards, System.currentTimeMillis());
    }
}
