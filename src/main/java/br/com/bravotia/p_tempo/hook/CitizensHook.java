/*
 * Controls the Citizens NPC entirely through reflection: the Citizens API class is loaded by name,
 * and every call goes through invoke, which picks a public method by name, argument count and
 * boxed argument types. refreshConfiguredNpc brings the NPC in line with settings, destroying it
 * when the feature is off, or else fetching it by stored id or creating it and saving the new id,
 * then naming, protecting, and spawning or teleporting it. The NPC object is cached in
 * configuredNpc and reused by resolveNpc for removal and identity checks; errors clear the cache,
 * so the next lookup goes back to the stored id, where -1 means no NPC.
 */
package br.com.bravotia.p_tempo.hook;

import br.com.bravotia.p_tempo.P_Tempo;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class CitizensHook {
    private final P_Tempo plugin;
    private Object configuredNpc;

    public CitizensHook(P_Tempo plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() {
        return plugin.getServer().getPluginManager().isPluginEnabled("Citizens");
    }

    /**
     * Returns true when the NPC ends up in place or was removed on purpose; false when Citizens is
     * off, the location or its world is missing, spawn reports false, or any reflective call
     * throws.
     */
    public boolean refreshConfiguredNpc() {
        if (!isAvailable()) {
            return false;
        }
        if (!plugin.getSettings().isCitizensEnabled()) {
            removeRuntimeNpcPreservingLocation();
            return true;
        }
        Location location = plugin.getSettings().getCitizensNpcLocation();
        if (location == null || location.getWorld() == null) {
            return false;
        }

        try {
            Object registry = getRegistry();
            Object npc = null;
            int configuredId = plugin.getSettings().getCitizensNpcId();
            // A negative id means none is stored; when getById yields null the code falls through
            // and creates a new NPC, whose id replaces the stored one.
            if (configuredId >= 0) {
                npc = invoke(registry, "getById", configuredId);
            }
            if (npc == null) {
                npc = invoke(registry, "createNPC", EntityType.PLAYER,
                        stripColors(plugin.getSettings().getCitizensNpcName()));
                Number id = (Number) invoke(npc, "getId");
                plugin.getSettings().setCitizensNpcId(id.intValue());
            }

            configuredNpc = npc;

            // Name and protection go through tryInvoke, so a failure there is swallowed instead of
            // stopping the spawn.
            tryInvoke(npc, "setName", stripColors(plugin.getSettings().getCitizensNpcName()));
            tryInvoke(npc, "setProtected", true);

            // tryInvoke returns null on failure, which counts here as not spawned.
            boolean spawned = Boolean.TRUE.equals(tryInvoke(npc, "isSpawned"));
            if (spawned) {
                Entity entity = getNpcEntity(npc);
                // Teleports only on real drift, so an NPC already standing in place is not moved
                // on every refresh.
                if (entity != null && needsTeleport(entity.getLocation(), location)) {
                    entity.teleport(location);
                }
                return true;
            }

            Object result = invoke(npc, "spawn", location);
            // Only an explicit false from spawn counts as failure; a null or non-Boolean result
            // counts as success.
            return !(result instanceof Boolean success) || success;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Falha na integracao Citizens: " + rootMessage(throwable));
            configuredNpc = null;
            return false;
        }
    }

    /**
     * Resets only the stored id to -1, while removeConfiguredNpc clears the whole NPC
     * configuration; on failure the id and cache are left as they were.
     */
    private void removeRuntimeNpcPreservingLocation() {
        if (configuredNpc == null && plugin.getSettings().getCitizensNpcId() < 0) {
            return;
        }
        try {
            Object npc = resolveNpc();
            if (npc != null) {
                invoke(npc, "destroy");
            }
            configuredNpc = null;
            plugin.getSettings().setCitizensNpcId(-1);
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Falha ao desativar NPC do P_Tempo: " + rootMessage(throwable));
        }
    }

    /**
     * Returns true even when no NPC was found, as long as nothing threw.
     */
    public boolean removeConfiguredNpc() {
        try {
            Object npc = resolveNpc();
            if (npc != null) {
                invoke(npc, "destroy");
            }
            configuredNpc = null;
            plugin.getSettings().clearCitizensNpcConfiguration();
            return true;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Falha ao remover NPC do P_Tempo: " + rootMessage(throwable));
            return false;
        }
    }

    public boolean isConfiguredNpc(Entity entity) {
        if (entity == null || !isAvailable()) {
            return false;
        }
        try {
            Object npc = resolveNpc();
            Entity npcEntity = getNpcEntity(npc);
            // Compares entity UUIDs, so it checks against whatever entity the NPC has right now;
            // false when it is not spawned or on any error.
            return npcEntity != null && npcEntity.getUniqueId().equals(entity.getUniqueId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Loads the NPC lazily by stored id and caches it; a null result is stored too, so the next
     * call asks the registry again.
     */
    private Object resolveNpc() throws Exception {
        if (configuredNpc != null) {
            return configuredNpc;
        }
        int id = plugin.getSettings().getCitizensNpcId();
        if (id < 0 || !isAvailable()) {
            return null;
        }
        configuredNpc = invoke(getRegistry(), "getById", id);
        return configuredNpc;
    }

    private Object getRegistry() throws Exception {
        Class<?> api = Class.forName("net.citizensnpcs.api.CitizensAPI");
        return api.getMethod("getNPCRegistry").invoke(null);
    }

    private Entity getNpcEntity(Object npc) {
        if (npc == null) {
            return null;
        }
        try {
            Object entity = invoke(npc, "getEntity");
            return entity instanceof Entity bukkitEntity ? bukkitEntity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * distanceSquared over 0.04 means more than 0.2 blocks apart, and yaw or pitch more than 2
     * degrees apart also counts; e.g. 0.1 blocks off with yaw 1.5 degrees apart gives 0.01 and no
     * teleport.
     */
    private static boolean needsTeleport(Location current, Location expected) {
        if (current.getWorld() == null || expected.getWorld() == null) {
            return true;
        }
        if (!current.getWorld().getUID().equals(expected.getWorld().getUID())) {
            return true;
        }
        return current.distanceSquared(expected) > 0.04
                || Math.abs(current.getYaw() - expected.getYaw()) > 2f
                || Math.abs(current.getPitch() - expected.getPitch()) > 2f;
    }

    // Calls a public method by name via reflection, matching arity and argument types.
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // The first match wins; arguments arrive boxed, so an int passed in becomes Integer and
        // matches an int parameter through wrap.
        Method method = Arrays.stream(target.getClass().getMethods())
                .filter(candidate -> candidate.getName().equals(name) && candidate.getParameterCount() == args.length)
                .filter(candidate -> parametersMatch(candidate.getParameterTypes(), args))
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(target.getClass().getName() + "#" + name));
        // Exceptions thrown by the target come back wrapped by Method.invoke, which is why callers
        // log rootMessage.
        return method.invoke(target, args);
    }

    private static Object tryInvoke(Object target, String name, Object... args) {
        try {
            return invoke(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null arguments are skipped, so they match any parameter type.
     */
    private static boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            if (args[i] == null) {
                continue;
            }
            Class<?> expected = wrap(parameterTypes[i]);
            if (!expected.isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arguments are always boxed objects, so primitive parameter types are mapped to their
     * wrappers before isAssignableFrom; other primitives, such as void, are returned unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    private static String stripColors(String text) {
        // Strips two-character colour codes starting with § or &, in any case; e.g. "&aTempo
        // §lJogado" becomes "Tempo Jogado", and null falls back to that same default name.
        return text == null ? "Tempo Jogado" : text.replaceAll("(?i)§[0-9A-FK-ORX]", "").replaceAll("(?i)&[0-9A-FK-ORX]", "");
    }

    /**
     * Follows getCause to the innermost exception and uses its class name when it has no message.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
