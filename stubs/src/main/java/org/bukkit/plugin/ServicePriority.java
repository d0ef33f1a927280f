// Stand-in for the Paper/Bukkit API: which provider of a service wins, Highest first.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
