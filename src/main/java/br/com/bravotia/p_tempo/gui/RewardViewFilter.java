/*
 * Reward list filters with a fixed cycling order for the filter button, ALL, AVAILABLE, COLLECTED,
 * LOCKED, then back to ALL, plus the Portuguese label shown for each.
 */
package br.com.bravotia.p_tempo.gui;

public enum RewardViewFilter {
    ALL,
    AVAILABLE,
    COLLECTED,
    LOCKED;

    public RewardViewFilter next() {
        return switch (this) {
            case ALL -> AVAILABLE;
            case AVAILABLE -> COLLECTED;
            case COLLECTED -> LOCKED;
            case LOCKED -> ALL;
        };
    }

    public String displayName() {
        return switch (this) {
            case ALL -> "Todas";
            case AVAILABLE -> "Pendentes para coletar";
            case COLLECTED -> "Entregues";
            case LOCKED -> "Aguardando tempo";
        };
    }
}
