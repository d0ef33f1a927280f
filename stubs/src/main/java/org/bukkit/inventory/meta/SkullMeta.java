// Stand-in for the Paper/Bukkit API: the meta of a player head, with the profile (and skin) it shows.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile ownerProfile;

    public PlayerProfile getOwnerProfile() { return ownerProfile == null ? null : ownerProfile.clone(); }
    public void setOwnerProfile(PlayerProfile profile) { ownerProfile = profile == null ? null : profile.clone(); }

    @Override
    public SkullMeta clone() {
        SkullMeta copy = (SkullMeta) super.clone();
        copy.ownerProfile = ownerProfile == null ? null : ownerProfile.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(((SkullMeta) other).ownerProfile, ownerProfile);
    }

    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(ownerProfile); }
}
