/*
 * Outcome of a time operation: a success carries a non-negative total, and a failure carries a
 * message and a zero total.
 */
package br.com.bravotia.p_tempo.manager;

public record TimeOperationResult(boolean success, long totalSeconds, String error) {

    public static TimeOperationResult success(long totalSeconds) {
        return new TimeOperationResult(true, Math.max(0L, totalSeconds), "");
    }

    public static TimeOperationResult failure(String error) {
        // A null error becomes a generic fallback message.
        return new TimeOperationResult(false, 0L, error == null ? "Erro desconhecido" : error);
    }
}
