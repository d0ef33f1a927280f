/*
 * Computes a lowercase hex SHA-256 fingerprint of a reward's id and its commands in order. A zero
 * byte before each command keeps ["ab"] and ["a","b"] from hashing alike. Null commands hash as
 * empty strings, and whitespace around a command does not change the result.
 */
package br.com.bravotia.p_tempo.util;

import br.com.bravotia.p_tempo.model.Reward;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class RewardDefinitionHasher {

    private RewardDefinitionHasher() {
    }

    public static String hash(Reward reward) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(reward.id().getBytes(StandardCharsets.UTF_8));
            for (String command : reward.commands()) {
                digest.update((byte) 0);
                digest.update((command == null ? "" : command.trim()).getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this wrapper is not expected
            // to trigger.
            throw new IllegalStateException("SHA-256 indisponivel", impossible);
        }
    }
}
