// Stand-in for Citizens: the NPCs that exist, by id (kept in memory).
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.entity.EntityType;

public class NPCRegistry implements Iterable<NPC> {
    private final Map<Integer, NPC> npcs = new TreeMap<>();
    private int nextId;

    public synchronized NPC getById(int id) { return npcs.get(id); }

    public synchronized NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(this, nextId++, type, name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    synchronized void deregister(NPC npc) { npcs.remove(npc.getId()); }

    @Override
    public synchronized Iterator<NPC> iterator() { return new ArrayList<>(npcs.values()).iterator(); }
}
