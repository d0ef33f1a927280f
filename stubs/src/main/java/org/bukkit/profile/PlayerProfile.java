// Stand-in for the Paper/Bukkit API: a player's id, name and textures, as Bukkit.createProfile gives it.
package org.bukkit.profile;

import java.util.Objects;
import java.util.UUID;

public class PlayerProfile implements Cloneable {
    private final UUID uuid;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }

    /** A copy: changes count only once given back through setTextures. */
    public PlayerTextures getTextures() { return textures.copy(); }
    public void setTextures(PlayerTextures newTextures) { textures = newTextures == null ? new PlayerTextures() : newTextures.copy(); }

    @Override
    public PlayerProfile clone() {
        PlayerProfile copy = new PlayerProfile(uuid, name);
        copy.textures = textures.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile profile && Objects.equals(profile.uuid, uuid)
                && Objects.equals(profile.name, name) && profile.textures.equals(textures);
    }

    @Override
    public int hashCode() { return Objects.hash(uuid, name, textures); }
}
