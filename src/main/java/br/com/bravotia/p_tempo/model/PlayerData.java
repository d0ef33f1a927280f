/*
 * Holds one player's mutable state: stored seconds, an optional live session clock, collected
 * reward ids, reward view settings and load state. Every accessor is synchronized on the instance,
 * so timer, load and command threads see consistent values. Live time accumulates outside
 * totalSeconds until syncLiveSeconds folds whole elapsed seconds in; snapshot (when asked) and
 * mergeLoaded fold before reading. mergeLoaded lets an instance created before stored data arrives
 * keep the time gained meanwhile.
 */
package br.com.bravotia.p_tempo.model;

import br.com.bravotia.p_tempo.gui.RewardViewFilter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class PlayerData {

    public enum LoadState {LOADING, LOADED, FAILED}

    private final UUID uuid;
    private String name;
    private long totalSeconds;
    /**
     * -1 means not tracking; a positive value is the instant up to which live time has been
     * counted.
     */
    private long lastLiveSyncMillis = -1L;
    private final Set<String> collectedRewards = new HashSet<>();
    private boolean notified;
    private RewardViewFilter rewardFilter = RewardViewFilter.ALL;
    private boolean hideCollectedRewards;
    /**
     * The constructor maps a null state to LOADING.
     */
    private LoadState loadState;

    public PlayerData(UUID uuid, String name, long totalSeconds) {
        this(uuid, name, totalSeconds, LoadState.LOADED);
    }

    public PlayerData(UUID uuid, String name, long totalSeconds, LoadState loadState) {
        this.uuid = uuid;
        this.name = name == null || name.isBlank() ? "Desconhecido" : name;
        // Negative starting totals become 0.
        this.totalSeconds = Math.max(0L, totalSeconds);
        this.loadState = loadState == null ? LoadState.LOADING : loadState;
    }

    public synchronized UUID getUuid() {
        return uuid;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        if (name != null && !name.isBlank()) {
            this.name = name;
        }
    }

    public synchronized long getTotalSeconds() {
        return totalSeconds;
    }

    public synchronized void setTotalSeconds(long totalSeconds) {
        this.totalSeconds = Math.max(0L, totalSeconds);
    }

    public synchronized void addSeconds(long seconds) {
        if (seconds > 0L) {
            // Zero or negative amounts are ignored; subtraction goes through removeSeconds.
            totalSeconds = safeAdd(totalSeconds, seconds);
        }
    }

    public synchronized void removeSeconds(long seconds) {
        if (seconds > 0L) {
            // Floors at 0: removing 500 from 300 leaves 0.
            totalSeconds = Math.max(0L, totalSeconds - seconds);
        }
    }

    public synchronized boolean isLiveTracking() {
        return lastLiveSyncMillis > 0L;
    }

    public synchronized void startLiveTracking(long nowMillis) {
        if (!isLiveTracking()) {
            // Clamped to 1 so a clock value of 0 still reads as tracking; repeat calls keep the
            // first start.
            lastLiveSyncMillis = Math.max(1L, nowMillis);
        }
    }

    public synchronized void stopLiveTracking() {
        lastLiveSyncMillis = -1L;
    }

    public synchronized long getCurrentTotalSeconds(long nowMillis) {
        if (!isLiveTracking()) {
            return totalSeconds;
        }
        // Read-only estimate; a clock behind the last sync counts as 0 elapsed.
        long liveSeconds = Math.max(0L, (nowMillis - lastLiveSyncMillis) / 1000L);
        return safeAdd(totalSeconds, liveSeconds);
    }

    public synchronized long syncLiveSeconds(long nowMillis) {
        if (!isLiveTracking()) {
            return totalSeconds;
        }
        long elapsedSeconds = Math.max(0L, (nowMillis - lastLiveSyncMillis) / 1000L);
        if (elapsedSeconds > 0L) {
            totalSeconds = safeAdd(totalSeconds, elapsedSeconds);
            // Advances only by whole seconds, so fractions carry over: with last 1000 and now
            // 3500, 2 s are added and last becomes 3000, leaving 500 ms for the next sync.
            lastLiveSyncMillis += elapsedSeconds * 1000L;
        }
        return totalSeconds;
    }

    public synchronized void mergeLoaded(PlayerData loaded, long nowMillis) {
        // Time gained before loading finished sits in totalSeconds, and the stored total is added
        // to it, e.g. loaded 3600 plus 90 gives 3690. Collected rewards and view settings come
        // wholly from the loaded data.
        syncLiveSeconds(nowMillis);
        long liveTime = totalSeconds;
        totalSeconds = safeAdd(loaded.getTotalSeconds(), liveTime);
        rewardFilter = loaded.getRewardFilter();
        hideCollectedRewards = loaded.isHideCollectedRewards();
        collectedRewards.clear();
        collectedRewards.addAll(loaded.getCollectedRewards());
        loadState = LoadState.LOADED;
    }

    public synchronized void markLoadFailed() {
        loadState = LoadState.FAILED;
    }

    public synchronized LoadState getLoadState() {
        return loadState;
    }

    public synchronized boolean isLoaded() {
        return loadState == LoadState.LOADED;
    }

    public synchronized Set<String> getCollectedRewards() {
        // Immutable copy, so the set changes only through collect, uncollect and clear.
        return Set.copyOf(collectedRewards);
    }

    public synchronized boolean isCollected(String rewardId) {
        // Ids are stored lower-cased, so lookups ignore case.
        return rewardId != null && collectedRewards.contains(rewardId.toLowerCase(Locale.ROOT));
    }

    public synchronized void collect(String rewardId) {
        if (rewardId != null && !rewardId.isBlank()) {
            collectedRewards.add(rewardId.toLowerCase(Locale.ROOT));
        }
    }

    public synchronized void uncollect(String rewardId) {
        if (rewardId != null) {
            collectedRewards.remove(rewardId.toLowerCase(Locale.ROOT));
        }
    }

    public synchronized void clearCollectedRewards() {
        collectedRewards.clear();
    }

    public synchronized boolean isNotified() {
        return notified;
    }

    public synchronized void setNotified(boolean notified) {
        this.notified = notified;
    }

    public synchronized RewardViewFilter getRewardFilter() {
        return rewardFilter;
    }

    public synchronized void setRewardFilter(RewardViewFilter rewardFilter) {
        this.rewardFilter = rewardFilter == null ? RewardViewFilter.ALL : rewardFilter;
    }

    public synchronized boolean isHideCollectedRewards() {
        return hideCollectedRewards;
    }

    public synchronized void setHideCollectedRewards(boolean hideCollectedRewards) {
        this.hideCollectedRewards = hideCollectedRewards;
    }

    /**
     * With syncLive false, live time not yet folded in is left out of the total. The snapshot
     * constructor copies the collected set, so later changes don't reach it.
     */
    public synchronized PlayerDataSnapshot snapshot(long nowMillis, boolean syncLive) {
        if (syncLive) {
            syncLiveSeconds(nowMillis);
        }
        return new PlayerDataSnapshot(
                uuid,
                name,
                totalSeconds,
                rewardFilter,
                hideCollectedRewards,
                collectedRewards,
                nowMillis);
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping, and never returns below 0.
     */
    private static long safeAdd(long current, long delta) {
        if (delta > 0L && current > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, current + delta);
    }
}
