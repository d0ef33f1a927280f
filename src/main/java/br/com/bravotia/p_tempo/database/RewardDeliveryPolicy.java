/*
 * Turns a stored delivery record and the requested definition hash into a claim outcome, without
 * any I/O.
 */
package br.com.bravotia.p_tempo.database;

import java.util.Locale;

/** Pure policy for reward reservations. */
public final class RewardDeliveryPolicy {

    private RewardDeliveryPolicy() {
    }

    public static RewardClaimResult decide(RewardDeliveryRecord existing, String requestedDefinitionHash) {
        if (existing == null) {
            return new RewardClaimResult(RewardClaimResult.Status.NEW_CLAIM, 0, "");
        }

        // Status matching ignores case; a null status becomes empty and falls through to
        // REVIEW_REQUIRED.
        String status = existing.status() == null ? "" : existing.status().toUpperCase(Locale.ROOT);
        if (status.equals("DELIVERED")) {
            return new RewardClaimResult(RewardClaimResult.Status.ALREADY_DELIVERED,
                    existing.nextCommandIndex(), "");
        }

        if (status.equals("PENDING")) {
            String storedHash = existing.definitionHash();
            // A missing or blank stored hash resumes regardless of the request; for example,
            // stored "a1" with requested "b2" needs review, while a stored "" resumes.
            if (storedHash != null && !storedHash.isBlank() && !storedHash.equals(requestedDefinitionHash)) {
                return new RewardClaimResult(RewardClaimResult.Status.REVIEW_REQUIRED,
                        existing.nextCommandIndex(), "Definicao alterada");
            }
            return new RewardClaimResult(RewardClaimResult.Status.RESUME_PENDING,
                    existing.nextCommandIndex(), existing.errorMessage());
        }

        // Any other status, such as EXECUTING, goes to review with the stored index and error
        // message.
        return new RewardClaimResult(RewardClaimResult.Status.REVIEW_REQUIRED,
                existing.nextCommandIndex(), existing.errorMessage());
    }
}
