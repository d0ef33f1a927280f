// Stand-in for the Paper/Bukkit API: something in a world with an id and a location.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    boolean teleport(Location location);
}
