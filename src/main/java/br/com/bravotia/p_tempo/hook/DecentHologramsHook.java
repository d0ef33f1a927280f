/*
 * Keeps one DecentHolograms hologram, under the id from settings, showing the global top list.
 * refreshConfiguredHologram removes it when the feature is off or no location is set, otherwise
 * creates it, or moves it and replaces its lines, then updates and saves it. If any of that
 * throws, it deletes and recreates the hologram from the same lines. The lines come from
 * buildGlobalTopLines, which formats cached top entries through the placeholder formatter.
 */
package br.com.bravotia.p_tempo.hook;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.model.TopEntry;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public final class DecentHologramsHook {
    private final P_Tempo plugin;

    public DecentHologramsHook(P_Tempo plugin) {
        this.plugin = plugin;
    }

    public void refreshConfiguredHologram() {
        String id = plugin.getSettings().getConfiguredHologramId();
        // When DecentHolograms is not enabled nothing is done, not even removal.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("DecentHolograms")) {
            return;
        }
        if (!plugin.getSettings().isHologramEnabled()) {
            removeHologram(id);
            return;
        }
        Location location = plugin.getSettings().getHologramLocation();
        if (location == null) {
            removeHologram(id);
            return;
        }

        // Lines are built before the try, so the recreate path reuses the same list.
        List<String> lines = buildGlobalTopLines();
        try {
            Hologram hologram = DHAPI.getHologram(id);
            if (hologram == null) {
                hologram = DHAPI.createHologram(id, location, lines);
            } else {
                DHAPI.moveHologram(hologram, location);
                DHAPI.setHologramLines(hologram, lines);
            }
            hologram.updateAll();
            hologram.save();
        } catch (Exception exception) {
            plugin.getLogger().warning("Falha ao atualizar holograma '" + id + "': " + exception.getMessage());
            // Fallback is a full delete and recreate; a second failure is only logged.
            try {
                DHAPI.removeHologram(id);
                Hologram recreated = DHAPI.createHologram(id, location, lines);
                recreated.updateAll();
                recreated.save();
            } catch (Exception recreateException) {
                plugin.getLogger().warning("Falha ao recriar holograma '" + id + "': " + recreateException.getMessage());
            }
        }
    }

    public void removeConfiguredHologram() {
        removeHologram(plugin.getSettings().getConfiguredHologramId());
    }

    /**
     * A null or blank id and a disabled DecentHolograms are both no-ops, and errors from removal
     * are ignored.
     */
    public void removeHologram(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        if (!plugin.getServer().getPluginManager().isPluginEnabled("DecentHolograms")) {
            return;
        }
        try {
            DHAPI.removeHologram(id);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the coloured header plus one line per rank up to the configured size, using the
     * empty format with a null entry where the cache has too few; e.g. size 5 with 3 entries gives
     * ranks 1 to 3 filled and 4 to 5 empty.
     */
    private List<String> buildGlobalTopLines() {
        List<String> lines = new ArrayList<>();
        lines.add(plugin.getSettings().color(plugin.getSettings().getGlobalTopHologramHeader()));
        int size = plugin.getSettings().getGlobalTopHologramSize();
        var entries = plugin.getTopCacheManager().getTop(size);
        for (int i = 0; i < size; i++) {
            TopEntry entry = i < entries.size() ? entries.get(i) : null;
            String format = entry == null
                    ? plugin.getSettings().getGlobalTopHologramEmptyFormat()
                    : plugin.getSettings().getGlobalTopHologramEntryFormat();
            lines.add(plugin.getPlaceholderFormatter().applyTopPlaceholders(format, i + 1, entry));
        }
        return lines;
    }
}
