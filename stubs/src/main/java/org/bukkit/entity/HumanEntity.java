// Stand-in for the Paper/Bukkit API: an entity that can click in inventories and run commands.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends Entity, CommandSender {
}
