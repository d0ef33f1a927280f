// Stand-in for PlaceholderAPI: the registry of expansions and %identifier_params% replacement.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new HashMap<>();
    private static Server owner;

    private PlaceholderAPI() { }

    /** The registry of the running server; a new server starts with none. */
    private static Map<String, PlaceholderExpansion> expansions() {
        if (owner != Bukkit.getServer()) {
            owner = Bukkit.getServer();
            EXPANSIONS.clear();
        }
        return EXPANSIONS;
    }

    /** False when an expansion with the same identifier is already registered. */
    public static synchronized boolean registerExpansion(PlaceholderExpansion expansion) {
        return expansions().putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Placeholders of unknown expansions, or that their expansion answers null for, are left as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion;
            synchronized (PlaceholderAPI.class) {
                expansion = expansions().get(matcher.group(1).toLowerCase(Locale.ROOT));
            }
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
