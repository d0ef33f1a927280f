package br.com.bravotia.p_tempo.database;

import br.com.bravotia.p_tempo.model.PlayerDataSnapshot;

/** Decides whether a pending snapshot is at least as fresh as the database row. */
public final class PlayerSnapshotPolicy {

    private PlayerSnapshotPolicy() {
    }

    public static boolean shouldUsePending(
            PlayerDataSnapshot pending,
            boolean databaseRowFound,
            long databaseUpdatedAt) {
        // A negative database time counts as 0. A tie favours the pending snapshot, and a missing
        // row always does.
        return pending != null
                && (!databaseRowFound || pending.capturedAtMillis() >= Math.max(0L, databaseUpdatedAt));
    }
}
