// Stand-in for the Paper/Bukkit API: a world known by name.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class World {
    private final String name;
    private final UUID uid;

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
}
