/*
 * Checks that menu player heads get a skin texture from a local profile API, and that names
 * without one keep a plain head and stay out of SkinService's cache.
 */
package br.com.bravotia.p_tempo.skin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_tempo.ServerTest;
import br.com.bravotia.p_tempo.util.BoundedExpiringCache;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class SkinServiceTest extends ServerTest {

    /**
     * True when the menu command prints a head line for that name that ends in the given skin
     * text.
     */
    private boolean head(String name, String skin) throws Exception {
        return server.run("menu " + name).stream().anyMatch(line -> line.contains("PLAYER_HEAD | " + name + " |") && line.endsWith(skin));
    }

    @Test
    void headsGetTheStandInSkinAndUnknownNamesStayPlainAndUncached() throws Exception {
        writeResource("config.yml", "menu-segundos: 2", "menu-segundos: 1");
        start();
        String api = "http://127.0.0.1:" + server.profileApiPort();
        // The data folder's config is edited after start() so both profile URLs point at the local
        // API, then applied by ptempo reload.
        Files.writeString(dataFile("config.yml"), Files.readString(dataFile("config.yml"))
                .replace("https://api.mojang.com", api).replace("https://sessionserver.mojang.com", api));
        runAndAwait("ptempo reload", "recarregadas com seguranca");
        server.run("join Jo");
        server.run("join Steve");
        server.run("as Jo ptempo");
        server.run("as Steve ptempo");
        String id = Bukkit.getPlayerExact("Steve").getUniqueId().toString().replace("-", "");
        // The expected skin is the texture URL prefix plus the SHA-256 hex of Steve's UUID without
        // dashes.
        String skin = "skin=http://textures.minecraft.net/texture/"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8)));
        until(() -> head("Steve", skin));

        assertTrue(server.run("menu Jo").stream().anyMatch(line -> line.contains("PLAYER_HEAD | Jo |") && !line.contains("skin=")));
        // Reads the private cache by reflection; its keys are lower-case names.
        Field field = SkinService.class.getDeclaredField("cache");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        BoundedExpiringCache<String, ?> cache = (BoundedExpiringCache<String, ?>) field.get(plugin().getSkinService());
        assertTrue(cache.containsKey("steve"));
        assertFalse(cache.containsKey("jo"));
    }
}
