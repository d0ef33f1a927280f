// Stand-in for the Paper/Bukkit API: services that plugins offer each other.
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) { }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    /** The provider with the highest priority, or null. */
    public <T> T load(Class<T> service) {
        return registrations.stream().filter(registration -> registration.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(registration -> service.cast(registration.provider())).orElse(null);
    }

    /**
     * Registrations are removed without firing any ServiceUnregisterEvent, which Bukkit's services
     * manager calls for each removed provider.
     */
    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }
}
