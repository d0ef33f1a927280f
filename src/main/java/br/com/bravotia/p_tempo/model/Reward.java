/*
 * Immutable reward definition whose compact constructor replaces null or out-of-range values with
 * defaults, so consumers can read every component without null checks. Nested records hold the
 * title and action bar settings with the same kind of normalization.
 */
package br.com.bravotia.p_tempo.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record Reward(String id, long requiredSeconds, String displayName, String material, int customModelData,
        String headUrl, List<String> lore, List<String> commands, String collectMessage,
        Reward.TitleDisplay titleDisplay, Reward.ActionBarDisplay actionBarDisplay) {

    public Reward {
        // The lower-cased id matches the form that RewardManager and PlayerData use for lookups.
        id = id == null ? "" : id.toLowerCase(Locale.ROOT);
        requiredSeconds = Math.max(0L, requiredSeconds);
        displayName = displayName == null ? "&aRecompensa" : displayName;
        material = material == null || material.isBlank() ? "CHEST" : material;
        customModelData = Math.max(0, customModelData);
        headUrl = headUrl == null ? "" : headUrl.trim();
        // Copied so later changes to the caller's list don't reach the record; List.copyOf rejects
        // null elements.
        lore = lore == null ? List.of() : List.copyOf(new ArrayList<>(lore));
        commands = commands == null ? List.of() : List.copyOf(new ArrayList<>(commands));
        collectMessage = collectMessage == null ? "&aRecompensa coletada!" : collectMessage;
        // Same defaults RewardManager uses when the section is absent: disabled, with 10/40/10
        // ticks.
        titleDisplay = titleDisplay == null ? new TitleDisplay(false, "", "", 10, 40, 10) : titleDisplay;
        actionBarDisplay = actionBarDisplay == null ? new ActionBarDisplay(false, "") : actionBarDisplay;
    }

    public boolean hasCustomHeadUrl() {
        return !headUrl.isBlank();
    }

    public record TitleDisplay(boolean enabled, String title, String subtitle,
            int fadeInTicks, int stayTicks, int fadeOutTicks) {

        public TitleDisplay {
            title = title == null ? "" : title;
            subtitle = subtitle == null ? "" : subtitle;
            // Negative tick counts are clamped to 0.
            fadeInTicks = Math.max(0, fadeInTicks);
            stayTicks = Math.max(0, stayTicks);
            fadeOutTicks = Math.max(0, fadeOutTicks);
        }
    }

    public record ActionBarDisplay(boolean enabled, String message) {

        public ActionBarDisplay {
            message = message == null ? "" : message;
        }
    }
}
