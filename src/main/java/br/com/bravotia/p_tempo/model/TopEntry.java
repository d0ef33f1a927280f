/*
 * One leaderboard row: player id, display name and total seconds.
 */
package br.com.bravotia.p_tempo.model;

import java.util.UUID;

public record TopEntry(UUID uuid, String name, long totalSeconds) {}
