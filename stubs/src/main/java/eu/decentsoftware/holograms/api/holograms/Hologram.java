// Stand-in for DecentHolograms: a hologram kept in memory with its location and lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;

import org.bukkit.Location;

public class Hologram {
    private final String name;
    private volatile Location location;
    private volatile List<String> lines;

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location;
        this.lines = List.copyOf(lines);
    }

    public String getName() { return name; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public List<String> getLines() { return lines; }
    public void setLines(List<String> lines) { this.lines = List.copyOf(lines); }

    /** Nobody watches a stand-in hologram, so there is nothing to push. */
    public void updateAll() { }

    /** Stand-in holograms live in memory only, so there is nothing to write. */
    public void save() { }
}
