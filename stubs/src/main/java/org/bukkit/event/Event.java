// Stand-in for the Paper/Bukkit API: base of every event passed to @EventHandler methods.
package org.bukkit.event;

public abstract class Event {
}
