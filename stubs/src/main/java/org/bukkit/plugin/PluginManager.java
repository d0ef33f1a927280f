// Stand-in for the Paper/Bukkit API: plugins, their commands and permissions, and event dispatch to
// @EventHandler methods by priority. Host plugins (PlaceholderAPI, ...) count as enabled by name.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) { }

    private final Server server;
    private final List<String> hostPlugins;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server, List<String> hostPlugins) {
        this.server = server;
        this.hostPlugins = List.copyOf(hostPlugins);
    }

    public boolean isPluginEnabled(String name) {
        return hostPlugins.contains(name) || plugins.stream().anyMatch(plugin -> plugin.getName().equals(name) && plugin.isEnabled());
    }

    /**
     * Unlike Bukkit, which skips a plugin that is already enabled, a second call here runs
     * onEnable again.
     */
    public void enablePlugin(JavaPlugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        server.print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            server.print("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + throwable);
            throwable.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plugin's tasks and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !plugin.isEnabled()) {
            return;
        }
        server.print("[INFO] Disabling " + plugin.getName());
        javaPlugin.setEnabled(false);
        try {
            javaPlugin.onDisable();
        } catch (Throwable throwable) {
            server.print("[SEVERE] Error occurred while disabling " + plugin.getName() + ": " + throwable);
            throwable.printStackTrace();
        }
        // The plugin's ServicesManager registrations are kept, whereas Bukkit's disablePlugin also
        // unregisters them.
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException for a disabled plugin; here no check is made,
        // and only methods declared on the listener's own class are found, not the inherited
        // public ones that Bukkit also picks up.
        List<Handler> added = new ArrayList<>();
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                added.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.addAll(added);
    }

    public void callEvent(Event event) {
        // No thread check is made, whereas Bukkit throws IllegalStateException when a synchronous
        // event is called off the main thread.
        List<Handler> ordered = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.annotation().priority()))
                .toList();
        for (Handler handler : ordered) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                server.print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }

    /** The plugin.yml default decides: true, false, not op, and op (also for undeclared permissions). */
    public boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin plugin : plugins) {
            String declared = plugin.getDescription().getPermissionDefault(permission);
            if (declared != null) {
                return switch (declared) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "!op", "notop" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    /** The command of an enabled plugin with this name or alias, or null. */
    public PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            for (PluginCommand command : plugin.getCommands()) {
                if (plugin.isEnabled() && (command.getName().equals(label) || command.getAliases().contains(label))) {
                    return command;
                }
            }
        }
        return null;
    }

    public List<String> commandLabels() {
        List<String> labels = new ArrayList<>();
        plugins.stream().filter(Plugin::isEnabled).flatMap(plugin -> plugin.getCommands().stream()).forEach(command -> {
            labels.add(command.getName());
            labels.addAll(command.getAliases());
        });
        return labels;
    }
}
