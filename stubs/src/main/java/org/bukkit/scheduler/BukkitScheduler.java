// Stand-in for the Paper/Bukkit API: tasks run on ONE server thread that ticks 20 times a second.
// Concrete here (the real one is an interface); the stand-in host starts and stops the thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;
    private volatile Thread thread;
    private volatile boolean running;

    public BukkitScheduler(Server server) { this.server = server; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0L, -1L); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1L); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 repeats every tick here; Paper turns only 0 into 1 and runs a
        // negative period just once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    /** A delay below one tick runs on the next tick. */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // Neither a null nor a disabled plugin is refused, where Paper throws for both.
        BukkitTask task = new BukkitTask(nextId++, plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    public void start() {
        running = true;
        thread = new Thread(this::loop, "Server thread");
        thread.start();
    }

    /** Stops ticking after the current tick; pending tasks are dropped. */
    public void stop() throws InterruptedException {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            thread.join();
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException interrupted) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> !task.isCancelled() && task.nextTick <= currentTick).toList();
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                server.print("[WARNING] Task #" + task.id + " for " + (task.owner == null ? "server" : task.owner.getName())
                        + " generated an exception: " + throwable);
                throwable.printStackTrace();
            }
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }
}
