// Stand-in for the Paper/Bukkit API: the skin texture URL of a profile.
package org.bukkit.profile;

import java.net.URL;
import java.util.Objects;

public class PlayerTextures {
    private URL skin;

    public URL getSkin() { return skin; }
    public void setSkin(URL url) { skin = url; }

    PlayerTextures copy() {
        PlayerTextures copy = new PlayerTextures();
        copy.skin = skin;
        return copy;
    }

    // Compared as text: URL.equals would resolve host names.
    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerTextures textures && Objects.equals(key(textures.skin), key(skin));
    }

    @Override
    public int hashCode() { return Objects.hashCode(key(skin)); }

    private static String key(URL url) { return url == null ? null : url.toExternalForm(); }
}
