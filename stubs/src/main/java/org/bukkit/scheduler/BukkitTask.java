// Stand-in for the Paper/Bukkit API: a task scheduled on the server thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Lacks the getTaskId, getOwner and isSync of Bukkit's BukkitTask.
 */
public final class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable runnable;
    final long period;
    volatile long nextTick;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable runnable, long nextTick, long period) {
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
