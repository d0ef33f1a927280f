// Stand-in for the Paper/Bukkit API: marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
