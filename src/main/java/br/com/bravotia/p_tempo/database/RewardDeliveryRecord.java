/*
 * Holds one stored reward delivery row, with status checks that ignore case.
 */
package br.com.bravotia.p_tempo.database;

import java.util.UUID;

public record RewardDeliveryRecord(
        UUID uuid,
        String rewardId,
        String status,
        int nextCommandIndex,
        String definitionHash,
        long claimedAt,
        long updatedAt,
        String errorMessage) {

    public boolean delivered() {
        return "DELIVERED".equalsIgnoreCase(this.status);
    }

    /**
     * An EXECUTING row also counts as needing review, which matches RewardDeliveryPolicy sending
     * every status other than PENDING or DELIVERED to review.
     */
    public boolean requiresReview() {
        return "REVIEW_REQUIRED".equalsIgnoreCase(this.status)
                || "EXECUTING".equalsIgnoreCase(this.status);
    }
}
