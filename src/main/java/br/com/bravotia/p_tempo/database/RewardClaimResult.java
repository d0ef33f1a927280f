/*
 * Carries the outcome of a claim decision, together with the command index to continue from and a
 * message.
 */
package br.com.bravotia.p_tempo.database;

public record RewardClaimResult(RewardClaimResult.Status status, int nextCommandIndex, String message) {

    public enum Status {
        NEW_CLAIM,
        RESUME_PENDING,
        ALREADY_DELIVERED,
        REVIEW_REQUIRED,
        FAILED
    }

    /**
     * Negative indexes are clamped to 0, and a null message becomes empty.
     */
    public RewardClaimResult {
        nextCommandIndex = Math.max(0, nextCommandIndex);
        message = message == null ? "" : message;
    }

    public static RewardClaimResult failed(String message) {
        return new RewardClaimResult(Status.FAILED, 0, message);
    }
}
