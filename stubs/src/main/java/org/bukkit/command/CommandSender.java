// Stand-in for the Paper/Bukkit API: whoever runs a command (console or player).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
