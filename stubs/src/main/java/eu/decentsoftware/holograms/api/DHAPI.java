// Stand-in for DecentHolograms: the static API over the in-memory holograms of the running server.
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;

public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new TreeMap<>();
    private static Server owner;

    private DHAPI() { }

    /**
     * Holograms are dropped whenever Bukkit.getServer() returns another server, so each newly
     * started server begins with none; DecentHolograms itself has no such reset.
     */
    private static Map<String, Hologram> holograms() {
        if (owner != Bukkit.getServer()) {
            owner = Bukkit.getServer();
            HOLOGRAMS.clear();
        }
        return HOLOGRAMS;
    }

    public static synchronized Hologram getHologram(String name) { return holograms().get(name); }

    public static synchronized Hologram createHologram(String name, Location location, List<String> lines) {
        if (holograms().containsKey(name)) {
            throw new IllegalArgumentException("Hologram with name '" + name + "' already exists");
        }
        Hologram hologram = new Hologram(name, location, lines);
        holograms().put(name, hologram);
        return hologram;
    }

    public static void moveHologram(Hologram hologram, Location location) { hologram.setLocation(location); }

    public static void setHologramLines(Hologram hologram, List<String> lines) { hologram.setLines(lines); }

    public static synchronized void removeHologram(String name) { holograms().remove(name); }

    /** Every hologram, by name. */
    public static synchronized List<Hologram> getHolograms() { return new ArrayList<>(holograms().values()); }
}
