// Stand-in for Citizens: access to the NPC registry of the running server.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public final class CitizensAPI {
    private static NPCRegistry registry;
    private static Server owner;

    private CitizensAPI() { }

    /** A new server starts with an empty registry. */
    public static synchronized NPCRegistry getNPCRegistry() {
        if (owner != Bukkit.getServer()) {
            owner = Bukkit.getServer();
            registry = new NPCRegistry();
        }
        return registry;
    }
}
