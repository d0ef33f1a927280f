// Stand-in for the Paper/Bukkit API: entity types (Citizens creates PLAYER NPCs).
package org.bukkit.entity;

public enum EntityType {
    PLAYER
}
