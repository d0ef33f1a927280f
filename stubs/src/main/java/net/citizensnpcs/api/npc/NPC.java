// Stand-in for Citizens: an NPC that, once spawned, is an entity at a location.
package net.citizensnpcs.api.npc;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class NPC {
    private final NPCRegistry registry;
    private final int id;
    private volatile String name;
    private volatile boolean protectedFlag = true;
    private volatile NpcEntity entity;

    /**
     * The entity type is not kept, and spawn makes only an in-memory entity, whereas Citizens
     * spawns an entity of that type in the world.
     */
    NPC(NPCRegistry registry, int id, EntityType type, String name) {
        this.registry = registry;
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public void setName(String name) { this.name = name; }
    public void setProtected(boolean value) { protectedFlag = value; }
    public boolean isSpawned() { return entity != null; }

    /** The spawned entity, or null. */
    public Entity getEntity() { return entity; }

    /** False when already spawned. */
    public boolean spawn(Location location) {
        if (entity != null) {
            return false;
        }
        entity = new NpcEntity(location.clone());
        return true;
    }

    public void destroy() {
        entity = null;
        registry.deregister(this);
    }

    private static final class NpcEntity implements Entity {
        private final UUID uuid = UUID.randomUUID();
        private volatile Location location;

        NpcEntity(Location location) { this.location = location; }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public Location getLocation() { return location.clone(); }

        @Override
        public boolean teleport(Location destination) {
            location = destination.clone();
            return true;
        }
    }
}
